/*
 * Turns a list of products into rows that show a label, a price and a selected or unselected check
 * icon. The list is kept in its own field and is not given to ArrayAdapter, so getCount and
 * getView both read it directly.
 */
package se.lorsania.faktum.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.lorsania.faktum.android.data.Produkt;

public class ProduktListAdapter extends ArrayAdapter<Produkt>
{
	private final Context context;
	
	List<Produkt> prodList;
	LayoutInflater inflater;
	int resource;
	
	public ProduktListAdapter(Context ctx, int res, List<Produkt> produkter) {
		super(ctx, res);
		
		this.context = ctx;
		this.prodList = produkter;
		this.resource = res;
		this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Produkt prod = prodList.get(position);

		View row = convertView;
		
		// A recycled row is reused as it is, and every field below is overwritten, so nothing from
		// its previous product remains.
		if(row == null)
			row = this.inflater.inflate(R.layout.product_item, parent, false);
		
		TextView prodTxt = (TextView)row.findViewById(R.id.pi_prodtext);
		TextView pris = (TextView)row.findViewById(R.id.pi_pris);
		ImageView check = (ImageView)row.findViewById(R.id.pi_check);

		// The label depends on the ID string: ID "1" with nummer 12 reads "Nordblad tidning #12",
		// ID "2" always gets the calendar label, and any other ID shows the product name.
		if(prod.ID.equals("1"))
			prodTxt.setText("Nordblad tidning #"+prod.nummer);
		else if(prod.ID.equals("2"))
			prodTxt.setText("Nordbladkalender");
		else
			prodTxt.setText(prod.produkt);
		
		if(prod.selected)
			check.setImageResource(R.drawable.check_yes);
		else
			check.setImageResource(R.drawable.check_no);
		
		pris.setText(prod.pris);
		
		return row;
	}

	@Override
	public int getCount() {
		return prodList.size();
	}
}
