/*
 * Binds a list of Kite objects to list rows that show brand, size in square metres, type and
 * picture, each with a delete button. Rows are inflated once and reused through a ViewHolder kept
 * in the row's tag. A delete click hands the kite to every registered listener, then removes it
 * from the caller's own list and refreshes the view.
 */
package nl.welderia.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.welderia.R;
import nl.welderia.content.listeners.EquipmentAdapterListener;
import nl.welderia.domain.Kite;
import nl.welderia.utils.ImageDataStore;

/**
 * Adapter used in listview to show the kite equipment.
 *
 */
public class KiteAdapter extends BaseAdapter {
	
	/**
	 * Held by reference, not copied: getCount and getItem read it live, and the delete handler
	 * removes from it, so the caller's list shrinks too.
	 */
	List<Kite> kites;
	private Context context;
	/**
	 * Null is ignored; a listener added twice is called twice per click, and removeListener drops
	 * one occurrence.
	 */
	private List<EquipmentAdapterListener> listeners = new ArrayList<EquipmentAdapterListener>();
	
	public KiteAdapter(Context context, List<Kite> kites){
		this.context = context;
		this.kites = kites;
	}
	
	public void addListener(EquipmentAdapterListener listener){
		if(listener != null){
			listeners.add(listener);
		}
	}
	
	public void removeListener(EquipmentAdapterListener listener){
		if(listener != null){
			listeners.remove(listener);
		}
	}

	@Override
	public int getCount() {
		return kites.size();
	}

	@Override
	public Object getItem(int index) {
		return kites.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so after a delete the same id belongs to the next kite.
		return position;
	}

	public class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView year;
		public TextView size;
		public Button delete;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		final ViewHolder vh;
		
		if (convertView == null) {
			vh = new ViewHolder();
			
			//Inflate the listitem view
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.gear_listitem, null);
			
	        vh.image = (ImageView) view.findViewById(R.id.gear_image);
	        vh.title = (TextView) view.findViewById(R.id.gear_title);
	        vh.year = (TextView) view.findViewById(R.id.gear_year);
	        vh.size = (TextView) view.findViewById(R.id.gear_size);
	        vh.delete = (Button) view.findViewById(R.id.gear_delete);
	        
			// Storing the holder as the tag is what lets the recycled branch below skip the
			// findViewById lookups.
			view.setTag(vh);
		} 
		else {
			view = convertView;
			vh = (ViewHolder) view.getTag();
		}
		
		// Bound on every call so recycled rows delete the kite they currently show
		vh.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// position is the one this row was last bound with; the kite is looked up at click
				// time.
				final Kite item = kites.get(position);
				
				for(EquipmentAdapterListener listener : listeners){
					listener.onDeleteKiteClick(item);
				}

				// Removal comes after the listeners run, so they still find the kite in the list
				// at its position.
				kites.remove(position);
				notifyDataSetChanged();
			}
		});
		
		final Kite kite = kites.get(position);
		
		// The kite icon is shown when there is no image URL or when loading throws. The store
		// paints a loaded image only into a view tagged with its URL.
		vh.image.setTag(kite.getImageUrl());
		if(kite.getImageUrl() != null){
			try{
				ImageDataStore.getInstance(context).getImage(vh.image, kite.getImageUrl(), R.drawable.icons_kite);
			} catch(Exception e){
				vh.image.setImageResource(R.drawable.icons_kite);
			}
		} else {
			vh.image.setImageResource(R.drawable.icons_kite);
		}

		vh.title.setText(kite.getBrand());
		// A size of 12 renders as "12 m²".
		vh.size.setText(String.format("%s m\u00b2", kite.getSize()));
		vh.year.setText(kite.getType());
		
		return view;
	}
}
