/*
 * Shows the user's kites and boards in one pull-to-refresh list split into two sections, fetches
 * them on a background task and lets the user retire single items. On view creation it reads the
 * stored user from the users content URI, registers with the equipment service and nests a kite
 * adapter and a board adapter inside one sectioned adapter, each over this fragment's own lists. A
 * fetch task calls the service, and results come back through onSuccessEquipment, which refills
 * those lists in place on the UI thread. Both the fetch and delete tasks show and dismiss one
 * shared progress dialog field. onDestroy unregisters the listener and cancels both tasks.
 */
package nl.welderia.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import nl.welderia.WelderiaBaseActivity;
import nl.welderia.R;
import nl.welderia.content.BoardAdapter;
import nl.welderia.content.EquipmentAdapter;
import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.content.KiteAdapter;
import nl.welderia.content.listeners.EquipmentAdapterListener;
import nl.welderia.domain.Board;
import nl.welderia.domain.Brand;
import nl.welderia.domain.BrandType;
import nl.welderia.domain.BrandTypeYear;
import nl.welderia.domain.BrandTypeYearSize;
import nl.welderia.domain.GearType;
import nl.welderia.domain.Kite;
import nl.welderia.domain.User;
import nl.welderia.service.EquipmentService;
import nl.welderia.service.listeners.EquipmentServiceListener;
import nl.welderia.utils.ErrorCode;

public class GearOverviewFragment extends Fragment implements EquipmentServiceListener, EquipmentAdapterListener {

	/* services & adapters & tasks */
	EquipmentService equipmentService = new EquipmentService();
	PullToRefreshListView listView;
	/**
	 * Sectioned adapter and the list view's only adapter; the kite and board adapters are its
	 * sections, so it must be notified for section changes to show.
	 */
	EquipmentAdapter gearAdapter;
	BoardAdapter boardsAdapter;
	KiteAdapter kitesAdapter;
	EquipmentTask equipmentTask;
	EquipmentDeleteTask equipmentDeleteTask;
	
    Button addBtn;

	/* business objects */
	List<Board> boards = new ArrayList<Board>();
	/**
	 * Both lists are handed by reference to their adapters, so they are cleared and refilled in
	 * place; assigning a new list here would leave the adapter showing the old one.
	 */
	List<Kite> kites = new ArrayList<Kite>();
	/**
	 * Starts as an empty User and is replaced by the stored user in onViewCreated; if reading it
	 * throws, this empty user is what the fetch and retire calls receive.
	 */
	User currentUser = new User();
	
	/**
	 * Shared by both tasks; null means no dialog is shown, which setLoading uses to avoid stacking
	 * a second one.
	 */
	ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		 
		View v = inflater.inflate(R.layout.gearoverview, null);
		return v;
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All wiring below runs on every creation: a fragment restored from saved state is a new
        // instance, so it needs its adapters, listeners, list and button handler too.
	        try {	        	
	        	// managedQuery ties the cursor to the activity; with no projection or selection it
	        	// returns the stored user rows, which parseUser turns into a User.
	        	Cursor cursor = getActivity().managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null, null, null);
	        	currentUser = WelderiaContentProcessor.parseUser(cursor);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
			// Registered before the first fetch below so the fetch's result callbacks reach this
			// fragment.
			equipmentService.addListener(this);
			
	        /* setup adapters and listeners */
	        kitesAdapter = new KiteAdapter(getActivity(), kites);
	        boardsAdapter = new BoardAdapter(getActivity(), boards);    
	        gearAdapter = new EquipmentAdapter(getActivity());
	        
	        // setup the sections and categories
	        gearAdapter.addSection("KITES", kitesAdapter, R.drawable.icons_kite);
	        gearAdapter.addSection("BOARDS", boardsAdapter, R.drawable.icons_board);
	        
	        // Delete clicks from either section come back through onDeleteKiteClick and
	        // onDeleteBoardClick.
	        kitesAdapter.addListener(this);
	        boardsAdapter.addListener(this);
	        
	        listView = (PullToRefreshListView)getView().findViewById(R.id.gear_listview);
	        listView.setAdapter(gearAdapter);
	        // A pull restarts the fetch; the pull indicator is cleared by onUpdateGui after the
	        // task ends normally.
	        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					startEquipmentTask();			
				}});	      
	        
	        startEquipmentTask();
	        
	    	addBtn = (Button)getView().findViewById(R.id.addbutton);
	    	// The handler is wired only when the layout contains the add button.
	    	if(addBtn != null){addBtn.setOnClickListener(new View.OnClickListener() {
	          	  @Override
	          	  public void onClick(View v) {
	          		  getActivity().runOnUiThread(new Runnable(){
	    					@Override
	    					public void run() {
	    			    		WelderiaBaseActivity activity = (WelderiaBaseActivity)getActivity();
	    			    		activity.switchContent(new AddGearFragment());				
	    					}
	    				});
	          		  
	          	  }
	            });}
    }
	

	void startEquipmentTask() {
		// A task just cancelled is not FINISHED yet, so it is replaced as well.
		stopEquipmentTask();	
		// A fetch already running is cancelled and replaced, so each call gives exactly one new
		// fetch for the current user.
		if(equipmentTask == null || equipmentTask.isCancelled() || equipmentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			equipmentTask = new EquipmentTask();
			equipmentTask.execute(currentUser);
		}			
	}
	
	void stopEquipmentTask() {
		// Only an unfinished task is cancelled; cancel(true) may also interrupt the thread running
		// doInBackground.
		if(equipmentTask != null && !equipmentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			equipmentTask.cancel(true);
		}
	}
	
	/**
	 * Replaces the list contents on the UI thread, where the list reads them, and notifies the
	 * sectioned adapter at once. An empty result empties that section.
	 */
	@Override
	public void onSuccessEquipment(List<Board> boards, List<Kite> kites) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (GearOverviewFragment.this.boards) {
					if(GearOverviewFragment.this.boards != null) {
						GearOverviewFragment.this.boards.clear();
						GearOverviewFragment.this.boards.addAll(boards);
					}
				}
				synchronized (GearOverviewFragment.this.kites) {
					if(GearOverviewFragment.this.kites != null) {
						GearOverviewFragment.this.kites.clear();
						GearOverviewFragment.this.kites.addAll(kites);
					}
				}
				// Only the sectioned adapter is notified here; onUpdateGui notifies all three when
				// the fetch task completes.
				gearAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSuccessBoards(List<Board> boards) {
		
	}

	@Override
	public void onSuccessKites(List<Kite> kites) {
		
	}

	@Override
	public void onFailure(int errorCode) {
		// Dismisses the loading dialog before the error alert is posted.
		equipmentTask.setLoading(false);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(ErrorCode.parse(getActivity().getResources(), errorCode))
				.setIcon(android.R.drawable.ic_dialog_alert)  
				.setTitle("Error")
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
			    		WelderiaBaseActivity activity = (WelderiaBaseActivity)getActivity();
			    		// Acknowledging the error leaves this screen for the now overview.
			    		activity.switchContent(new NowOverviewFragment());
					}  
				}).show();				
			}
		});		
	}

	
	 /**
	  * Runs from the fetch task's onPostExecute, after the service call returned; it refreshes all
	  * three adapters and ends the pull-to-refresh indicator.
	  */
	 private void onUpdateGui() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {				
		        boardsAdapter.notifyDataSetChanged();
		        kitesAdapter.notifyDataSetChanged();
		        gearAdapter.notifyDataSetChanged();
		        listView.onRefreshComplete();
			}
		});
    }

	/**
	 * Runs getEquipment off the UI thread and returns nothing itself; the data arrives through the
	 * listener callbacks. onPreExecute shows the dialog, onPostExecute refreshes the list and
	 * dismisses it.
	 */
	private class EquipmentTask extends AsyncTask<User, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A task cancelled at destroy ends here, after the fragment has left its activity.
			if(getActivity() != null) setLoading(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onUpdateGui();
			setLoading(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		@Override
		protected Void doInBackground(User... users) {
			try {
				// users[0] is the currentUser passed by startEquipmentTask.
				User user = users[0];
				equipmentService.getEquipment(user);
			} catch (Exception ex) {
				// The exception is swallowed; onPostExecute still runs afterwards, and its second
				// dismiss finds progressDialog null and does nothing.
				setLoading(false);
			}
			return null;
		}

		/**
		 * Posts to the UI thread so doInBackground can call it. true creates a dialog only when
		 * none is shown; every other call, including true while a dialog is up, dismisses and
		 * clears the current one.
		 */
		public void setLoading(boolean loading) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(loading && progressDialog == null) {
						progressDialog = ProgressDialog.show(getActivity(), null, 
								getActivity().getResources().getString(R.string.loading), 
								true);
					} else if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}	
				}
			});
		}
	}

	/**
	 * Carries one item to retire; the click handlers set exactly one field and leave the other
	 * null.
	 */
	private class EquipmentBag {
		public Kite kite;
		public Board board;
	}
	
	void startEquipmentDeleteTask(EquipmentBag bag) {
		// Cancels a running fetch, not a delete; a new delete starts only when no delete task is
		// running, so a click during a running delete is dropped.
		stopEquipmentTask();	
		if(equipmentDeleteTask == null || equipmentDeleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			equipmentDeleteTask = new EquipmentDeleteTask();
			equipmentDeleteTask.execute(bag);
		}			
	}
	
	void stopEquipmentDeleteTask() {
		if(equipmentDeleteTask != null && !equipmentDeleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			equipmentDeleteTask.cancel(true);
		}
	}
	
	private class EquipmentDeleteTask extends AsyncTask<EquipmentBag, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A task cancelled at destroy ends here, after the fragment has left its activity.
			if(getActivity() != null) setLoading(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setLoading(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		@Override
		protected Void doInBackground(EquipmentBag... bags) {
			try {
				EquipmentBag bag = bags[0];
				// The board is checked first; a bag with neither set retires nothing.
				if(bag.board != null) {
					equipmentService.retireEquipment(currentUser, bag.board);
				} else if(bag.kite !=null) {
					equipmentService.retireEquipment(currentUser, bag.kite);
				}
				 
			} catch (Exception ex) {
				setLoading(false);
			}
			return null;
		}

		/**
		 * Same toggle as the fetch task's setLoading, on the same shared field, so either task can
		 * dismiss the dialog the other showed.
		 */
		public void setLoading(boolean loading) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(loading && progressDialog == null) {
						progressDialog = ProgressDialog.show(getActivity(), null, 
								getActivity().getResources().getString(R.string.loading), 
								true);
					} else if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}	
				}
			});
		}
	}
	
	@Override
	public void onDeleteKiteClick(Kite kite) {
		
		if(kite != null) {
			EquipmentBag bag = new EquipmentBag();
			bag.kite = kite;
			bag.board = null;
			
			startEquipmentDeleteTask(bag);
		}
	}

	@Override
	public void onDeleteBoardClick(Board board) {
		if(board != null) {
			EquipmentBag bag = new EquipmentBag();
			bag.kite = null;
			bag.board = board;
			
			startEquipmentDeleteTask(bag);
		}
	}

	@Override
	public void onSuccessRetireEquipment() {
		// Only the adapters are notified; this callback changes neither list, so the shown items
		// stay as the last fetch left them.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				kitesAdapter.notifyDataSetChanged();
				boardsAdapter.notifyDataSetChanged();
				gearAdapter.notifyDataSetChanged();				
			}
		});
	}

	/**
	 * The remaining service callbacks are left empty; this screen acts only on equipment and
	 * retire results.
	 */
	@Override
	public void onSuccessBrands(GearType geartype, List<Brand> brands) {
	}

	@Override
	public void onSuccessBrandTypes(List<BrandType> brandtypes) {
	}

	@Override
	public void onSuccessBrandTypeYears(List<BrandTypeYear> brandtypeyears) {
	}

	@Override
	public void onSuccessBrandTypeYearSizes(List<BrandTypeYearSize> brandtypeyearsizes) {
	}

	@Override
	public void onSuccessAddGearToUser() {
	}
	
	@Override
	public void onDestroy() {
		// Late service callbacks and tasks would reach a fragment that has left its activity.
		equipmentService.removeListener(this);
		stopEquipmentDeleteTask();
		stopEquipmentTask();
		// Both calls only ask the runtime for a collection; neither forces one.
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

}
