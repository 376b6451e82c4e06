/*
 * Parses a JSON reply to an order reservation into public fields that can travel between screens
 * because the class is Serializable. city and ts are read first and are required; every other key
 * is copied only when present and otherwise stays null, and articles is built through
 * Produkt.parseProduktArray.
 */
package se.lorsania.faktum.android.data;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatus implements Serializable {
	
	private static final long serialVersionUID = -7124080847613181556L;
	
	public String city;
	public String ts;
	public String phone = null;
	public String sid = null;
	public String pin = null;
	public String risk = null;
	public String invoice = null;
	public String articlesRaw = null;
	public String rno = null;
	public String stat = null;
	public String error = null;
	public List<Produkt> articles;
	
	/**
	 * Any JSONException, including one from empty or malformed input, is caught and printed,
	 * leaving every field not yet set at its default; an empty string therefore yields an object
	 * whose stat is null.
	 */
	public OrderStatus(String jsonStr) {
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);

			city = json.getString("city");
			ts = json.getString("ts");
			if (json.has("phone"))
				phone = json.getString("phone");
			if (json.has("sid"))
				sid = json.getString("sid");
			if (json.has("pin"))
				pin = json.getString("pin");
			if (json.has("risk"))
				risk = json.getString("risk");
			if (json.has("invoice"))
				invoice = json.getString("invoice");
			if (json.has("articlesRaw"))
				articlesRaw = json.getString("articlesRaw");
			if (json.has("rno"))
				rno = json.getString("rno");
			if (json.has("stat"))
				stat = json.getString("stat");
			if (json.has("error"))
				error = json.getString("error");
			if (json.has("articles")) {
				articles = Produkt.parseProduktArray(json.getJSONArray("articles"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}
	
}
