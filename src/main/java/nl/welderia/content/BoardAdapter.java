/*
 * Shows a list of boards as rows with image, brand, size and type, plus a delete button per row.
 * The adapter keeps the caller's list itself rather than a copy. A delete first tells every
 * registered EquipmentAdapterListener through onDeleteBoardClick and then removes the board from
 * that same list, after which notifyDataSetChanged redraws. Rows reuse views through a ViewHolder
 * kept in the row's tag.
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
import nl.welderia.domain.Board;
import nl.welderia.utils.ImageDataStore;

public class BoardAdapter extends BaseAdapter {

	private Context context;
	List<Board> boards;
	/**
	 * Listeners are called in the order added; adding one twice makes it fire twice, and remove
	 * drops only the first occurrence.
	 */
	private List<EquipmentAdapterListener> listeners = new ArrayList<EquipmentAdapterListener>();
	
	public class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView size;
		public TextView year;
		public Button delete;
	}
	
	public BoardAdapter(Context context, List<Board> boards){
		this.context = context;
		this.boards = boards;
	}
	
	public void addListener(EquipmentAdapterListener listener){
		if (listener != null){
			listeners.add(listener);
		}
	}
	
	public void removeListener(EquipmentAdapterListener listener){
		if (listener != null){
			listeners.remove(listener);
		}
	}
	
	public int getCount() {
		return boards.size();
	}

	public Object getItem(int index) {
		return boards.get(index);
	}

	public long getItemId(int position) {
		// The id is the position, so after a delete the rows below take new ids.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if ( convertView == null ){
	        vh = new ViewHolder();
	        LayoutInflater vi = LayoutInflater.from(context);
	        convertView = vi.inflate(R.layout.gear_listitem, null);
	        vh.image = (ImageView) convertView.findViewById(R.id.gear_image);
	        vh.title = (TextView) convertView.findViewById(R.id.gear_title);
	        vh.year = (TextView) convertView.findViewById(R.id.gear_year);
	        vh.size = (TextView) convertView.findViewById(R.id.gear_size);
	        vh.delete = (Button) convertView.findViewById(R.id.gear_delete);
	        convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// bound on every call so a recycled row deletes the board it currently shows
		vh.delete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// position is the one this row was bound with; e.g. with three boards, deleting at
				// 1 reports board 1, leaves two boards and redraws, so the old third row is
				// rebound at position 1.
				Board board = boards.get(position);
				for (EquipmentAdapterListener listener : listeners){
					listener.onDeleteBoardClick(board);
				}
				boards.remove(position);
				notifyDataSetChanged();
			}
		});
		
		Board board = boards.get(position);
		vh.title.setText(board.getBrand());
		// e.g. a size of 150 shows as "150 cm"; %s prints a null size as "null".
		vh.size.setText(String.format("%s cm", board.getSize()));
		vh.year.setText(board.getType());
		
		// The store paints a loaded image only into a view tagged with its URL.
		vh.image.setTag(board.getImageUrl());
		// The tag is set even for a null URL, so a recycled row drops the previous board's URL; a
		// null URL or a failing load shows the default board icon.
		if (board.getImageUrl() != null){
			try {
				ImageDataStore.getInstance(context).getImage(vh.image, board.getImageUrl(), R.drawable.icons_board);					
			} catch (Exception e){
				vh.image.setImageResource(R.drawable.icons_board);
			}
		} else {
			vh.image.setImageResource(R.drawable.icons_board);
		}
		
		return convertView;
	}
}
