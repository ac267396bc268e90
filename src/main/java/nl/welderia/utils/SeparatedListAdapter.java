/*
 * Merges several adapters into one list, each section led by a header row showing its name and
 * image. Sections keep insertion order in a LinkedHashMap, and each position-based method walks
 * them the same way: a section takes adapter.getCount() + 1 positions, its first position is the
 * header, and otherwise the position drops by that size before the next section. Headers get view
 * type 0 and each section's own types are shifted past those of earlier sections.
 */
package nl.welderia.utils;

import android.content.Context;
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

public class SeparatedListAdapter extends BaseAdapter {
	public class ViewHolder {
		public TextView menuText;
		public ImageView menuImage;
	}
	private Context context;
	/**
	 * Adding an existing section name replaces its entry in place, keeping its first position.
	 */
	public final Map<String, SectionHeader> sections = new LinkedHashMap<String, SectionHeader>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;

	public SeparatedListAdapter(Context context) {
		this.context = context;
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String section, Adapter adapter, int imageresourceid) {
		headers.add(section);		
		SectionHeader sectionheader = new SectionHeader();
		sectionheader.section = section;
		sectionheader.adapter = adapter;
		sectionheader.imageresourceid = imageresourceid;
        sections.put(section, sectionheader);
    }

	/**
	 * With section A of 2 items followed by B of 3, position 3 returns "B" and position 4 returns
	 * B's first item; positions past the end give null.
	 */
	@Override
	public Object getItem(int position) {
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section).adapter;
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);

			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (SectionHeader sh : this.sections.values()) total += sh.adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (SectionHeader sh : this.sections.values()) total += sh.adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Starts at 1 so item types never equal the header type; if A has 2 types and B has 1, A's
		// items get 1 and 2 and B's get 3, matching getViewTypeCount's 4.
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section).adapter;
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are not clickable; an out-of-range position yields -1 and so counts as enabled.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			SectionHeader sh = sections.get(section);
			Adapter adapter = sh.adapter;
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0) { 
				ViewHolder vh;
				// The list reuses views by view type, so a convertView offered for a header came
				// from a header row and carries a ViewHolder tag.
				if(convertView == null) { 
					vh = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(R.layout.list_header2, null);      
					vh.menuImage = (ImageView)convertView.findViewById(R.id.list_header_image);
					vh.menuText = (TextView)convertView.findViewById(R.id.list_header_title);
					convertView.setTag(vh);
				} else {
					vh = (ViewHolder)convertView.getTag();
				}

				vh.menuImage.setImageResource(sh.imageresourceid);
				vh.menuText.setText((String)section);

				return convertView;
			}
			if (position < size) return adapter.getView(position - 1, convertView, parent);

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class SectionHeader {

		private SectionHeader() { }
		public String section;
		public Adapter adapter;
		public int imageresourceid;
	}
}
