package nl.welderia.content;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.welderia.R;

/**
 * EquipmentAdapter
 * Represents the equipment of a user in an adapter
 * Each listitem is represented by a number of sections
 * Each section could be separately managed by calling addSection
 * The EquipmentAdapter could be easily placed at a Listview as all other Adapters
 */
public class EquipmentAdapter extends BaseAdapter {
	/**
	 * Insertion order defines the flat positions. Adding an existing title replaces that section's
	 * data but keeps its slot, while headers gets the title a second time.
	 */
	public final Map<String,SectionHeader> sections = new LinkedHashMap<String,SectionHeader>();
	public final ArrayAdapter<String> headers;

	public final static int TYPE_SECTION_HEADER = 0;
	
	private Context context;

	/**
	 * Constructor for EquipmentAdapter
	 * @param context context where the adapter is used
	 */
	public EquipmentAdapter(Context context) {
		this.context = context;
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}
	
	/**
	 * Adds a new section to the EquipmentAdapter
	 * A section consist a part of the total data added with an adapter and a section header
	 * @param section section header
	 * @param adapter adapter representing the data of the section
	 * @param imageresourceid image shown in the section header
	 */
	public void addSection(String section, Adapter adapter, int imageresourceid) {
		headers.add(section);

		SectionHeader sectionheader = new SectionHeader();
		sectionheader.section = section;
		sectionheader.adapter = adapter;
		sectionheader.imageresourceid = imageresourceid;
		
		sections.put(section, sectionheader);
		// The list observes this adapter only, so a change in a section is passed on to it.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Returns the item of at position
	 * @param position represent the item
	 * @return item at the given position
	 */
	public Object getItem(int position) {
		// Each section takes one header row plus its items. With A holding 2 items and B holding
		// 3, position 0 is A's header, 1-2 are A's items, 3 is B's header and 4-6 are B's items.
		// For position 5, subtracting 3 leaves 2, which gives B.getItem(1).
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section).adapter;
			int size = adapter.getCount() + 1;

			if(position == 0) return section;
			if(position < size) return adapter.getItem(position - 1);

			position -= size;
		}
		// Null for positions past the end.
		return null;
	}

	/**
	 * Returns the total number of items represented by EquipmentAdapter
	 * @return the total number of items of all adapters of the sections (including section header)
	 */
	public int getCount() {
		int total = 0;
		for(SectionHeader sh : sections.values()) {
			total += sh.adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * Returns the total number of view types
	 * @return total number of view types + 1
	 */
	@Override
	public int getViewTypeCount() {
		// Type 0 is reserved for headers, and each section's types follow the previous section's.
		// For example, if A has 1 type and B has 2, the total is 4.
		int total = 1;
		for(SectionHeader sh : sections.values()){
			total += sh.adapter.getViewTypeCount();
		}
			
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section).adapter;
			int size = adapter.getCount() + 1;

			if(position == 0) return TYPE_SECTION_HEADER;
			// Continuing that example, A's items get type 1 and B's items get types 2-3.
			if(position < size) return type + adapter.getItemViewType(position - 1);

			position -= size;
			type += adapter.getViewTypeCount();
		}
		// -1 for positions past the end.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}

	@Override
	public boolean isEnabled(int position) { 
		// Headers are not clickable.
		return getItemViewType(position) != TYPE_SECTION_HEADER; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for(Object section : this.sections.keySet()) {
			SectionHeader sh = sections.get(section);
			
			Adapter adapter = sh.adapter;
			int size = adapter.getCount() + 1;

			if(position == 0){
				ViewHolder vh;
				// Headers have their own view type, so a recycled view arriving here is a header
				// carrying this ViewHolder.
				if ( convertView == null ){
			        vh = new ViewHolder();
			        LayoutInflater vi = LayoutInflater.from(context);
			        convertView = vi.inflate(R.layout.list_header2, null);
			        vh.menuImage = (ImageView) convertView.findViewById(R.id.list_header_image);
			        vh.menuText = (TextView) convertView.findViewById(R.id.list_header_title);
			        convertView.setTag(vh);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}
				vh.menuImage.setImageResource(sh.imageresourceid);
				vh.menuText.setText((String) section);
				
				return convertView;
			}
			// Passes the position within the section, after the header row.
			if(position < size) return adapter.getView(position - 1, convertView, parent);

			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Inner class to represent the section of the EquipmentAdapter
	 */
	private class SectionHeader{
		String section;
		Adapter adapter;
		int imageresourceid;
	}
	
	public class ViewHolder {
		public ImageView menuImage;
		public TextView menuText;
	}
}
