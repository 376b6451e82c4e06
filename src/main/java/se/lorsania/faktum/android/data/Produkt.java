/*
 * Holds one orderable article built from a JSON object, with string fields that default to empty
 * plus a quantity and a selection flag kept by the screen. parseProduktArray turns a JSON array
 * into a list of these, and getOrderString renders one article as a dollar-separated segment that
 * callers concatenate into a whole order.
 */
package se.lorsania.faktum.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Produkt implements Serializable {

	private static final long serialVersionUID = -3185681968551258917L;

	public String ID;
	public String produkt;
	public String pris;
	public String status;
	public String available;
	public String articleName;
	public String nummer = "";
	public int qty;
	public boolean selected;

	/**
	 * Later keys win, so id overrides ID and price overrides pris when both appear. The two
	 * separate try blocks mean a failure among the flat fields still lets nummer be read; nummer
	 * must be an object holding nr, otherwise it stays empty.
	 */
	public Produkt(JSONObject prodJson) {
		qty = 1;
		selected = false;
		ID = "";
		produkt = "";
		pris = "";
		status = "";
		available = "";
		articleName = "";
		nummer = "";

		try {
			if (prodJson.has("ID"))
				ID = prodJson.getString("ID");
			if (prodJson.has("id"))
				ID = prodJson.getString("id");
			if (prodJson.has("produkt"))
				produkt = prodJson.getString("produkt");
			if (prodJson.has("status"))
				status = prodJson.getString("status");
			if (prodJson.has("available"))
				available = prodJson.getString("available");
			if (prodJson.has("pris"))
				pris = prodJson.getString("pris");
			if (prodJson.has("price"))
				pris = prodJson.getString("price");
			if (prodJson.has("name")) {
				articleName = prodJson.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (prodJson.has("nummer")) {
				nummer = prodJson.getJSONObject("nummer").getString("nr");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getProdukt() {
		return produkt;
	}

	public void setProdukt(String produkt) {
		this.produkt = produkt;
	}

	public String getPris() {
		return pris;
	}

	public void setPris(String pris) {
		this.pris = pris;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAvailable() {
		return available;
	}

	public void setAvailable(String available) {
		this.available = available;
	}

	public String getNummer() {
		return nummer;
	}

	public void setNummer(String nummer) {
		this.nummer = nummer;
	}

	/**
	 * Produces ID$name$qty$price$$$, where the two known product kinds get a fixed name and nummer
	 * is appended to the name. Example: ID 1, produkt tidningar, nummer 42, qty 1, pris 50 gives
	 * 1$Faktum #42$1$50$$$.
	 */
	public String getOrderString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(getID());
		sb.append("$");
		if (getProdukt().equalsIgnoreCase("tidningar")) {
			sb.append("Faktum #");
		} else if (getProdukt().equalsIgnoreCase("kalendrar")) {
			sb.append("Faktum Kalender");
		} else {
			sb.append(getProdukt());
		}
		if (nummer != null) {
			sb.append(getNummer());
		}
		sb.append("$");
		sb.append(qty);
		sb.append("$");
		sb.append(pris);
		sb.append("$$$");
		return sb.toString();
	}
	
	/**
	 * An element that fails to parse stops the loop, and the items read before it are still
	 * returned; an empty array gives an empty list.
	 */
	public static List<Produkt> parseProduktArray(JSONArray jsonArray) {
		List<Produkt> prodList = new ArrayList<Produkt>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				prodList.add(new Produkt(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return prodList;
	}

}
