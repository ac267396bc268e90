/*
 * Builds the main menu list: row 0 shows the current user with a default avatar, and each later
 * row pairs a fixed drawable with a label from menuItems. getView caches each row's child views in
 * a ViewHolder stored in the row's tag, so recycled rows skip the layout lookups. Row 6 is
 * reported to the list as disabled and is also drawn with disabled text.
 */
package nl.welderia.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.welderia.R;
import nl.welderia.domain.User;

public class MenuAdapter extends BaseAdapter {

	/*****************
	 * Globals
	 *****************/
	private User currentUser;
	private Context context;
	List<String> menuItems;

	/*****************
	 * Constructors
	 *****************/
	public MenuAdapter(Context context, User currentUser, List<String> menuItems) {
		this.currentUser = currentUser;
		this.context = context;
		this.menuItems = menuItems;
	}

	/*****************
	 * Interface methods
	 *****************/
	public int getCount() {
		// The extra row is the user header, so nine labels give ten rows at positions 0 to 9,
		// which matches the cases in the switch below.
		return menuItems.size() + 1;
	}

	public Object getItem(int index) {
		// Row 0 is the user, row N shows menuItems.get(N - 1).
		return index == 0 ? currentUser : menuItems.get(index - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Position 6 is the row labelled by menuItems.get(5). Returning false stops the list from
		// treating it as clickable, and getView greys its text to match.
		return position == 6 ? false : super.isEnabled(position);
	}

	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder vh;

		// A null view means the list has no row to recycle, so the layout is inflated and its
		// children are cached in the tag. Otherwise the cached holder is read back.
		if (view == null) {
			vh = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.mainmenu_listitem, null);
			vh.menuImage = (ImageView) view.findViewById(R.id.menu_image);
			vh.menuText = (TextView) view.findViewById(R.id.menu_text);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		/***************************
		 * Set correct menuImage and menuText
		 ****************************/
		// Every row's text is enabled but row 6's, which is drawn disabled below.
		vh.menuText.setEnabled(true);
		switch (position) {
			case 0:
				// The default avatar is used when there is no user or the avatar name is null or
				// empty. When a name is present, this code leaves the image as it is.
				if (currentUser == null || currentUser.getAvatarPicName() == null || currentUser.getAvatarPicName().equals(""))
					vh.menuImage.setImageResource(R.drawable.welderia_menu_avatar);
				// With no user, the row's text is left as it was.
				if (currentUser != null)
					vh.menuText.setText(currentUser.getUserName());
				vh.menuText.setEnabled(true);
				break;
			case 1:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_nowonthewater);
				vh.menuText.setText(menuItems.get(0));
				break;
			case 2:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_checkin);
				vh.menuText.setText(menuItems.get(1));
				break;
			case 3:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_mygear);
				vh.menuText.setText(menuItems.get(2));
				break;
			case 4:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_myspots);
				vh.menuText.setText(menuItems.get(3));
				break;
			case 5:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_mysessions);
				vh.menuText.setText(menuItems.get(4));
				break;
			case 6:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_mystats);
				vh.menuText.setText(menuItems.get(5));
				vh.menuText.setEnabled(false);
				break;
			case 7:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_mysettings);
				vh.menuText.setText(menuItems.get(6));
				break;
			case 8:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_about);
				vh.menuText.setText(menuItems.get(7));
				break;
			case 9:
				vh.menuImage.setImageResource(R.drawable.welderia_menu_logout);
				vh.menuText.setText(menuItems.get(8));
				break;
			// A position past 9 can only occur when the list holds more than nine labels, and it
			// gets a generic image and fixed text.
			default:
				vh.menuImage.setImageResource(R.drawable.welderia_photobutton);
				vh.menuText.setText("Placeholder");
				break;
		}

		return view;
	}

	/*****************
	 * Inner classes
	 *****************/
	public class ViewHolder {
		public ImageView menuImage;
		public TextView menuText;
	}

}
