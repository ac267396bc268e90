/*
 * Lets the user pick gear through five cascading spinners (gear type, brand, model, year, size)
 * and add it to the current user's equipment. Picking a real row at one level stores it, resets
 * every lower level to its prompt row and starts an EquipmentTask that asks EquipmentService for
 * the next level's options. The service answers through this fragment's listener methods, which
 * refill the lists and adapters on the UI thread. Each list keeps a prompt object at index 0, so
 * spinner positions and list indexes line up. onViewCreated wires everything before any spinner
 * can fire, and onDestroy unregisters the listener and cancels tasks.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import nl.welderia.WelderiaBaseActivity;
import nl.welderia.R;
import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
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
import nl.welderia.utils.ViewUtils;

/**
 * Both listener interfaces are implemented so the service and equipment adapters can call back
 * into the fragment. Only the lookup results, failures and the kite delete click do work here; the
 * other callbacks are empty.
 */
public class AddGearFragment extends Fragment implements EquipmentServiceListener, EquipmentAdapterListener
{

	/**
	 * One service per fragment instance. The fragment registers itself in onViewCreated and
	 * removes itself in onDestroy, and every task calls it from its background thread.
	 */
	EquipmentService equipmentService = new EquipmentService();
	
	// The selected options
	GearType currentGearType;
	/**
	 * Each selection is null until a row above the prompt is picked at its level. It is reset to
	 * null whenever a higher level changes, which validate relies on.
	 */
	Brand currentBrand;
	BrandType currentBrandType;
	BrandTypeYear currentBrandTypeYear;
	BrandTypeYearSize currentBrandTypeYearSize;
	/**
	 * Starts as an empty User, which stays in place if the query in onViewCreated throws.
	 * Otherwise it is replaced by whatever parseUser returns, and a null result makes validate
	 * fail.
	 */
	User currentUser = new User();
	
	// Tasks used for retrieving different information
	EquipmentTask gearTypeTask;
	/**
	 * One slot per command type. startEquipmentTask replaces a slot only when it is empty or its
	 * task has finished, so at most one lookup per level runs at a time, while lookups of
	 * different levels may overlap.
	 */
	EquipmentTask brandTask;
	EquipmentTask brandTypeTask;
	EquipmentTask brandTypeYearTask;
	EquipmentTask brandTypeYearSizeTask;
	EquipmentTask addGearTask;
	
	/**
	 * Each list holds the prompt object at index 0 followed by the service's results, and the
	 * listeners index it directly by spinner position. The onSuccess callbacks reassign these
	 * fields to the delivered lists, so an adapter may still be backed by an earlier list object;
	 * its contents are kept equal by adding the same items.
	 */
	List<Brand> brands = new ArrayList<Brand>();
	List<BrandType> brandtypes = new ArrayList<BrandType>();
	List<BrandTypeYear> brandtypeyears = new ArrayList<BrandTypeYear>();
	List<BrandTypeYearSize> brandtypeyearsizes = new ArrayList<BrandTypeYearSize>();
	
	Spinner geartypeSpinner;
	/**
	 * Filled from the geartypes string array; the row order there decides which position
	 * initGearTypeSpinner treats as boards.
	 */
	ArrayAdapter<CharSequence> gearTypeAdapter;

	Spinner brandsSpinner;
	ArrayAdapter<Brand> brandsAdapter;

	Spinner brandTypesSpinner;
	ArrayAdapter<BrandType> brandTypesAdapter;

	Spinner brandTypeYearsSpinner;
	ArrayAdapter<BrandTypeYear> brandTypeYearsAdapter;

	Spinner brandTypeYearSizesSpinner;
	ArrayAdapter<BrandTypeYearSize> brandTypeYearSizesAdapter;
	
	Button addBtn;
	Button cancelBtn;
	/**
	 * One dialog shared by every task. setLoading creates it only while this field is null and
	 * sets the field back to null on dismiss.
	 */
	ProgressDialog progressDialog;
	
	// Dummy Values
	Brand dummyBrand;
	/**
	 * Prompt rows with id -1, built by initDummyValues. Each clear method and each onSuccess
	 * callback puts one at index 0 of its list.
	 */
	BrandType dummyBrandType;
	BrandTypeYear dummyBrandTypeYear;
	BrandTypeYearSize dummyBrandTypeYearSize;
	
	/**
	 * True only when the user and the four selections below the gear type are all non-null.
	 * Selections are set only for rows above the prompt and nulled on any higher change, so a true
	 * result means a size was picked under the brand, model and year now shown. The gear type
	 * itself is not checked.
	 */
	private boolean validate()
	{
		return currentUser != null && 
				currentBrand != null && 
				currentBrandType != null &&
				currentBrandTypeYear != null &&
				currentBrandTypeYearSize != null;
	}
	
	/**
	 * Needs the fragment attached, since the prompt texts come from the activity's resources. It
	 * must run before any spinner is set up, because the clear methods insert these objects. The
	 * size prompt sets its weight and size text to the same string.
	 */
	private void initDummyValues()
	{
		dummyBrand = new Brand();
		dummyBrand.setName(getActivity().getResources().getString(R.string.addgear_brand));
		dummyBrand.setId(-1);
		
		dummyBrandType = new BrandType();
		dummyBrandType.setId(-1);
		dummyBrandType.setName(getActivity().getResources().getString(R.string.addgear_model));
		
		dummyBrandTypeYear = new BrandTypeYear();
		dummyBrandTypeYear.setId(-1);
		dummyBrandTypeYear.setTitle(getActivity().getResources().getString(R.string.addgear_year));
		
		dummyBrandTypeYearSize = new BrandTypeYearSize();
		dummyBrandTypeYearSize.setId(-1);
		dummyBrandTypeYearSize.setWeightInKg(getActivity().getResources().getString(R.string.addgear_size));
		dummyBrandTypeYearSize.setSizeInM(getActivity().getResources().getString(R.string.addgear_size));
	}

	/**
	 * Builds the first spinner from a string array rather than from domain objects. Its listener
	 * maps position 2 to BOARDS and any other position above 0 to KITES; position 0 resets all
	 * lower levels.
	 */
	private void initGearTypeSpinner()
	{
		geartypeSpinner = (Spinner)getView().findViewById(R.id.addgear_spinner_types);
		geartypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				if(pos > 0)
				{
					// Example: with KITES current, picking position 2 clears brand, model, year
					// and size, sets BOARDS and requests board brands. Picking the same type again
					// skips the clearing and only requests brands anew. On the first pick
					// currentGearType is null, so nothing is cleared.
					switch(pos)
					{
						case 2:
							if(currentGearType == GearType.KITES)
							{
								clearBrands();
								clearBrandTypes();
								clearBrandTypeYears();
								clearBrandTypeYearSizes();
							}
							currentGearType = GearType.BOARDS;
							break;
						default:
							if(currentGearType == GearType.BOARDS)
							{
								clearBrands();
								clearBrandTypes();
								clearBrandTypeYears();
								clearBrandTypeYearSizes();
							}
							currentGearType = GearType.KITES;
							break;
					}
					// Runs after currentGearType is updated, because the command copies the field
					// when it is built.
					startEquipmentTask(EquipmentCommandType.BRAND);
				}
				else
				{
					clearBrands();
					clearBrandTypes();
					clearBrandTypeYears();
					clearBrandTypeYearSizes();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		gearTypeAdapter = ArrayAdapter.createFromResource(
				getActivity(),
				R.array.geartypes,
				R.layout.welderia_spinner_singleline);
		
		gearTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		geartypeSpinner.setAdapter(gearTypeAdapter);
        gearTypeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Resets the brand level to its prompt row: a null selection, a list holding only the dummy,
	 * and a fresh adapter over that list. The old adapter is cleared first, which also empties the
	 * list it was built on, since onSuccessBrands may have left it on a different list object than
	 * brands. runOnUiThread runs the reset at once when already on the UI thread, as in the
	 * spinner listeners.
	 */
	private void clearBrands()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				currentBrand = null;
				brands.clear();
				brandsAdapter.clear();
				brands.add(dummyBrand);
				// A new adapter backed by the brands field itself brings list indexes and spinner
				// positions back into step.
				brandsAdapter = new ArrayAdapter<Brand>(getActivity(), R.layout.welderia_spinner_singleline, brands);
				brandsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				brandsSpinner.setAdapter(brandsAdapter);
				brandsSpinner.setSelection(0);
				brandsAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * A real brand pick stores the brand, resets model, year and size, and requests that brand's
	 * models.
	 */
	private void initBrandsSpinner()
	{
		brandsSpinner = (Spinner)getView().findViewById(R.id.addgear_spinner_brands);
		brandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				if(pos > 0)
				{
					// Indexing the list by the spinner position works only because the dummy sits
					// at index 0 in both the list and the adapter. The old brand's models, years
					// and sizes go back to their prompt rows until the new ones are chosen.
					currentBrand =  brands.get(pos);
					clearBrandTypes();
					clearBrandTypeYears();
					clearBrandTypeYearSizes();
					// pos is above 0, so the prompt is never returned here. The check only matters
					// for a null entry in the delivered list; then the lower levels stay at their
					// prompts and no lookup starts.
					if(currentBrand != null)
					{
						startEquipmentTask(EquipmentCommandType.BRANDTYPE);
					}
				}
				else
				{
					// Choosing the prompt row clears the lower levels but leaves currentBrand as
					// it was; validate still fails because the lower selections are now null.
					clearBrandTypes();
					clearBrandTypeYears();
					clearBrandTypeYearSizes();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		brandsAdapter = new ArrayAdapter<Brand>(getActivity(), R.layout.welderia_spinner_singleline, brands);
		brandsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		brandsSpinner.setAdapter(brandsAdapter);
        brandsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same reset as clearBrands for the model level: null selection, prompt-only list, fresh
	 * adapter at position 0.
	 */
	private void clearBrandTypes()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				currentBrandType = null;
				brandtypes.clear();
				brandTypesAdapter.clear();
				brandtypes.add(dummyBrandType);
				brandTypesAdapter = new ArrayAdapter<BrandType>(getActivity(), R.layout.welderia_spinner_singleline, brandtypes);
				brandTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				brandTypesSpinner.setAdapter(brandTypesAdapter);
				brandTypesSpinner.setSelection(0);
				brandTypesAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * A real model pick takes the entry at the same index in brandtypes, resets year and size, and
	 * requests that model's years.
	 */
	private void initBrandTypesSpinner()
	{
		brandTypesSpinner = (Spinner)getView().findViewById(R.id.addgear_spinner_models);
		brandTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				if(pos > 0)
				{
					currentBrandType = brandtypes.get(pos);
					clearBrandTypeYears();
					clearBrandTypeYearSizes();
					if(currentBrandType != null)
					{
						startEquipmentTask(EquipmentCommandType.BRANDTYPEYEAR);
					}
				}
				else
				{
					clearBrandTypeYears();
					clearBrandTypeYearSizes();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		brandTypesAdapter = new ArrayAdapter<BrandType>(getActivity(), R.layout.welderia_spinner_singleline, brandtypes);
		brandTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		brandTypesSpinner.setAdapter(brandTypesAdapter);
        brandTypesAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same reset as clearBrands for the year level.
	 */
	private void clearBrandTypeYears()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				currentBrandTypeYear = null;
				brandtypeyears.clear();
				brandTypeYearsAdapter.clear();
				brandtypeyears.add(dummyBrandTypeYear);
				brandTypeYearsAdapter = new ArrayAdapter<BrandTypeYear>(getActivity(), R.layout.welderia_spinner_singleline, brandtypeyears);
				brandTypeYearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				brandTypeYearsSpinner.setAdapter(brandTypeYearsAdapter);
				brandTypeYearsSpinner.setSelection(0);
				brandTypeYearsAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * A real year pick resets the size level and requests that year's sizes; the prompt row only
	 * resets the sizes.
	 */
	private void initBrandTypeYearsSpinner()
	{
		brandTypeYearsSpinner = (Spinner)getView().findViewById(R.id.addgear_spinner_years);
		brandTypeYearsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				if(pos > 0)
				{
					currentBrandTypeYear = brandtypeyears.get(pos);
					clearBrandTypeYearSizes();
					if(currentBrandTypeYear != null)
					{
						startEquipmentTask(EquipmentCommandType.BRANDTYPEYEARSIZE);
					}
				}
				else
				{
					clearBrandTypeYearSizes();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		brandTypeYearsAdapter = new ArrayAdapter<BrandTypeYear>(getActivity(), R.layout.welderia_spinner_singleline, brandtypeyears);
		brandTypeYearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		brandTypeYearsSpinner.setAdapter(brandTypeYearsAdapter);
        brandTypeYearsAdapter.notifyDataSetChanged();
	}

	/**
	 * Same reset as clearBrands for the size level; it also drops the size that validate requires.
	 */
	private void clearBrandTypeYearSizes()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				currentBrandTypeYearSize = null;
				brandtypeyearsizes.clear();
				brandTypeYearSizesAdapter.clear();
				brandtypeyearsizes.add(dummyBrandTypeYearSize);
				brandTypeYearSizesAdapter = new ArrayAdapter<BrandTypeYearSize>(getActivity(), R.layout.welderia_spinner_singleline, brandtypeyearsizes);
				brandTypeYearSizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				brandTypeYearSizesSpinner.setAdapter(brandTypeYearSizesAdapter);
				brandTypeYearSizesSpinner.setSelection(0);
				brandTypeYearSizesAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The last level starts no lookup. It only sets or clears the selection that validate and the
	 * ADDGEAR command need.
	 */
	private void initBrandTypeYearSizesSpinner()
	{
		brandTypeYearSizesSpinner = (Spinner)getView().findViewById(R.id.addgear_spinner_sizes);
		brandTypeYearSizesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				// Only a real size is stored; choosing the prompt row clears it.
				if(pos > 0)
				{
					currentBrandTypeYearSize = brandtypeyearsizes.get(pos);
				}
				else
				{
					currentBrandTypeYearSize = null;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		brandTypeYearSizesAdapter = new ArrayAdapter<BrandTypeYearSize>(getActivity(), R.layout.welderia_spinner_singleline, brandtypeyearsizes);
		brandTypeYearSizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		brandTypeYearSizesSpinner.setAdapter(brandTypeYearSizesAdapter);
        brandTypeYearSizesAdapter.notifyDataSetChanged();
	}

	/**
	 * getActivity is still non-null here, because a fragment is detached only after onDestroy; the
	 * runOnUiThread calls in the clear methods and setLoading depend on that. The listener is
	 * removed before tasks are cancelled and before every level is reset to its prompt row.
	 */
	@Override
	public void onDestroy()
	{
		// Remove listener
		equipmentService.removeListener(this);
		// Close the dialog and cancel the running tasks
		stopAllEquipmentTask();

		// Clear lists
		brands.clear();
		brandtypes.clear();
		brandtypeyears.clear();
		brandtypeyearsizes.clear();
		
		// Update the adapters
		if(gearTypeAdapter != null) gearTypeAdapter.notifyDataSetChanged();
		// Each object adapter is notified only if onViewCreated created it.
		if(brandsAdapter != null) brandsAdapter.notifyDataSetChanged();
		if(brandTypesAdapter != null) brandTypesAdapter.notifyDataSetChanged();
		if(brandTypeYearsAdapter != null) brandTypeYearsAdapter.notifyDataSetChanged();
		if(brandTypeYearSizesAdapter != null) brandTypeYearSizesAdapter.notifyDataSetChanged();
		
		clearBrands();
		clearBrandTypes();
		clearBrandTypeYears();
		clearBrandTypeYearSizes();
		
		// Clean up resources
		System.gc();
		// Only a request; the runtime may ignore it.
		Runtime.getRuntime().gc();

		// Super call
		super.onDestroy();
	}

	/**
	 * Builds the command inside the posted runnable, so it copies the selection fields as they are
	 * when the runnable runs on the UI thread. The background thread then reads only the command's
	 * copies, never the fragment fields.
	 */
	void startEquipmentTask(final EquipmentCommandType commandType)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				EquipmentCommand cmd = new EquipmentCommand();
				cmd.setEquipmentCommandType(commandType);
				cmd.setCurrentUser(currentUser);
				cmd.setCurrentGearType(currentGearType);
				cmd.setCurrentBrand(currentBrand);
				cmd.setCurrentBrandType(currentBrandType);
				cmd.setCurrentBrandTypeYear(currentBrandTypeYear);
				cmd.setCurrentBrandTypeYearSize(currentBrandTypeYearSize);
	
				switch(commandType)
				{
					case BRAND:
						cmd.setCurrentGearType(currentGearType);
						// An AsyncTask instance can run only once, so a new one is made when none
						// exists yet or the last one has finished; a request while it runs is dropped.
						if(brandTask == null ||
								brandTask.getStatus().equals(AsyncTask.Status.FINISHED))
						{ 
							brandTask = new EquipmentTask();
							brandTask.execute(cmd);
						}
						break;
					case BRANDTYPE:
						cmd.setCurrentBrand(currentBrand);
						if(brandTypeTask == null ||
								brandTypeTask.getStatus().equals(AsyncTask.Status.FINISHED))
						{ 
							brandTypeTask = new EquipmentTask();
							brandTypeTask.execute(cmd);
						}
						break;
					case BRANDTYPEYEAR:
						cmd.setCurrentBrandTypeYear(currentBrandTypeYear);
						if(brandTypeYearTask == null ||
								brandTypeYearTask.getStatus().equals(AsyncTask.Status.FINISHED))
						{ 
							brandTypeYearTask = new EquipmentTask();
							brandTypeYearTask.execute(cmd);
						}
						break;
					case BRANDTYPEYEARSIZE:
						cmd.setCurrentBrandTypeYearSize(currentBrandTypeYearSize);
						if(brandTypeYearSizeTask == null ||
								brandTypeYearSizeTask.getStatus().equals(AsyncTask.Status.FINISHED))
						{ 
							brandTypeYearSizeTask = new EquipmentTask();
							brandTypeYearSizeTask.execute(cmd);
						}
						break;
					// A second tap on the add button while the add task runs starts no second
					// task.
					case ADDGEAR:
						if(addGearTask == null ||
								addGearTask.getStatus().equals(AsyncTask.Status.FINISHED))
						{ 
							addGearTask = new EquipmentTask();
							addGearTask.execute(cmd);
						}
						break;
					// GEARTYPE and any unlisted type share the gearTypeTask slot; doInBackground
					// makes no service call for it.
					case GEARTYPE:
					default:
						if(gearTypeTask == null ||
							gearTypeTask.getStatus().equals(AsyncTask.Status.FINISHED))
						{ 
							gearTypeTask = new EquipmentTask();
							gearTypeTask.execute(cmd);
						}
						break;
				}
			}
		});
	}

	/**
	 * Only tasks that have not finished are cancelled. cancel(true) may interrupt the background
	 * thread, and onCancelled then hides the dialog as well while the fragment is in its activity.
	 */
	void stopAllEquipmentTask()
	{
		//  Stop all running tasks
		if(gearTypeTask != null && 
				!gearTypeTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			// setLoading(false) dismisses the shared dialog at once, before the cancel takes
			// effect. Later calls in this method find the field null and do nothing more to the
			// dialog.
			gearTypeTask.setLoading(false);
			gearTypeTask.cancel(true);
		}
		if(brandTask != null && 
				!brandTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			brandTask.setLoading(false);
			brandTask.cancel(true);
		}
		if(brandTypeTask != null && 
				!brandTypeTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			brandTypeTask.setLoading(false);
			brandTypeTask.cancel(true);
		}
		if(brandTypeYearTask != null && 
				!brandTypeYearTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			brandTypeYearTask.setLoading(false);
			brandTypeYearTask.cancel(true);
		}
		if(brandTypeYearSizeTask != null && 
				!brandTypeYearSizeTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			brandTypeYearSizeTask.setLoading(false);
			brandTypeYearSizeTask.cancel(true);
		}
		if(addGearTask != null && 
				!addGearTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			addGearTask.setLoading(false);
			addGearTask.cancel(true);
		}
	}
	
	/**
	 * Called from onFailure to hide the shared dialog without cancelling anything. It works
	 * through any non-null lookup task, finished or not, because setLoading acts on the shared
	 * field rather than on the task's own state. addGearTask is not included.
	 */
	private void stopLoading()
	{
		//  Hide the loading indicator of the lookup tasks
		if(gearTypeTask != null)
		{
			gearTypeTask.setLoading(false);
		}
		if(brandTask != null)
		{
			brandTask.setLoading(false);
		}
		if(brandTypeTask != null)
		{
			brandTypeTask.setLoading(false);
		}
		if(brandTypeYearTask != null)
		{
			brandTypeYearTask.setLoading(false);
		}
		if(brandTypeYearSizeTask != null)
		{
			brandTypeYearSizeTask.setLoading(false);
		}
	}
	
	@Override
	public void onSuccessEquipment(List<Board> boards, List<Kite> kites)
	{
		// Not used here
	}
	
	@Override
	public void onSuccessBoards(List<Board> boards)
	{
		// Not used here
	}

	@Override
	public void onSuccessKites(List<Kite> kites)
	{
		// Not used here
	}
	
	/**
	 * Both steps go through runOnUiThread, so it can be called from any thread. The message is the
	 * text ErrorCode.parse builds from the code and the app resources.
	 */
	@Override
	public void onFailure(final int errorCode)
	{
		stopLoading();
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(getActivity())
					.setMessage(ErrorCode.parse(getActivity().getResources(), errorCode))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Error")
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton){}
					})
					.show();
			}
		});
	}
	
	/**
	 * A non-null kite is passed straight to the service with the current user; a null kite is
	 * ignored.
	 */
	@Override
	public void onDeleteKiteClick(Kite kite)
	{
		if(kite != null) equipmentService.retireEquipment(currentUser, kite);
	}
	@Override
	public void onDeleteBoardClick(Board board)
	{
		// Not used here
	}
	@Override
	public void onSuccessRetireEquipment()
	{
		// Not used here
	}

	/**
	 * Adopts the delivered list as the brands field and inserts the prompt at index 0, which
	 * changes the caller's list in place. The adapter still backs the earlier list, so it is
	 * cleared and refilled item by item to show the same sequence. Example: a delivery of [A, B]
	 * gives brands [prompt, A, B] and spinner rows prompt, A, B, so position 2 maps to B. A null
	 * list changes nothing, and the geartype argument is not used.
	 */
	@Override
	public void onSuccessBrands(GearType geartype, final List<Brand> brands)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
					if(brands != null)
					{ 
						AddGearFragment.this.brands = brands;
						
						// Clear old stuff
						brandsAdapter.clear();
						
						// Set new elements
						AddGearFragment.this.brands.add(0, dummyBrand);
						for(Brand b : AddGearFragment.this.brands)
						{ 
							brandsAdapter.add(b);
						}
						
						onUpdateGui();
						return;
					}
			}
		});
	}
	/**
	 * Same refill as onSuccessBrands for models: the prompt goes in at index 0 of the delivered
	 * list, and the adapter is refilled to match, so positions and indexes agree.
	 */
	@Override
	public void onSuccessBrandTypes(final List<BrandType> brandtypes)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
					if(brandtypes != null)
					{ 
						AddGearFragment.this.brandtypes = brandtypes;
						
						// Clear old stuff
						brandTypesAdapter.clear();
						
						// Add dummy values to the beginning
						AddGearFragment.this.brandtypes.add(0, dummyBrandType);
						
						// Add new elements
						for(BrandType bt : AddGearFragment.this.brandtypes)
						{ 
							brandTypesAdapter.add(bt);
						}
						
						onUpdateGui();
						return;
					}
			}
		});
	}
	/**
	 * Same refill for years; a null list leaves the year spinner as it was.
	 */
	@Override
	public void onSuccessBrandTypeYears(final List<BrandTypeYear> brandtypeyears)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
					if(brandtypeyears != null)
					{ 
						AddGearFragment.this.brandtypeyears = brandtypeyears;
						
						// Clear old stuff
						brandTypeYearsAdapter.clear();
						
						// Set new elements
						AddGearFragment.this.brandtypeyears.add(0, dummyBrandTypeYear);
						for(BrandTypeYear bty : AddGearFragment.this.brandtypeyears)
						{ 
							brandTypeYearsAdapter.add(bty);
						}
						
						onUpdateGui();
						return;
					}
			}
		});
	}
	/**
	 * Same refill for sizes; a size row is selectable only after this runs.
	 */
	@Override
	public void onSuccessBrandTypeYearSizes(final List<BrandTypeYearSize> brandtypeyearsizes)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
					if(brandtypeyearsizes != null)
					{ 
						AddGearFragment.this.brandtypeyearsizes = brandtypeyearsizes;
						
						// Clear old stuff
						brandTypeYearSizesAdapter.clear();
						
						// Set new elements
						AddGearFragment.this.brandtypeyearsizes.add(0, dummyBrandTypeYearSize);
						for(BrandTypeYearSize btys : AddGearFragment.this.brandtypeyearsizes)
						{ 
							brandTypeYearSizesAdapter.add(btys);
						}
						
						onUpdateGui();
						return;
					}
			}
		});
	}
	
	/**
	 * Notifies all four object adapters so their spinners redraw. It runs after every refill and
	 * after each completed non-add task, and relies on onViewCreated having created every adapter.
	 */
	private void onUpdateGui()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				brandsAdapter.notifyDataSetChanged();
				brandTypesAdapter.notifyDataSetChanged();
				brandTypeYearsAdapter.notifyDataSetChanged();
				brandTypeYearSizesAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSuccessAddGearToUser()
	{
		// Not used here
	}
	/**
	 * Replaces this fragment with a new GearOverviewFragment. The cast throws if the host activity
	 * is not a WelderiaBaseActivity.
	 */
	public void onChangeToGearOverview()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WelderiaBaseActivity fca = (WelderiaBaseActivity) getActivity();
	            fca.switchContent(new GearOverviewFragment());
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Set content view
		View v = inflater.inflate(R.layout.addgear, null);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		// Listeners, buttons and spinners are wired on every creation, a restore from saved state
		// included.
	        // Retrieve the current user
	        try
	        {
		        // managedQuery ties the cursor to the activity's lifecycle. Any exception from the
		        // query or from parsing is printed and swallowed, leaving the earlier currentUser
		        // in place.
		        Cursor c = getActivity().managedQuery(
						Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()),
						null, null, null, null);
	    		currentUser = WelderiaContentProcessor.parseUser(c);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	        
			// Assign listener
			equipmentService.addListener(this);
			
			// Each button gets its click handler only if the layout contains it. The add handler
			// starts ADDGEAR only when validate holds; otherwise it shows the addgear_nosize text.
			addBtn = (Button)getView().findViewById(R.id.addbutton);
			if(addBtn != null)
			{
				addBtn.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(validate())
						{
							startEquipmentTask(EquipmentCommandType.ADDGEAR);
						}
						else
						{
							ViewUtils.alertbox(
									getActivity(), 
									android.R.drawable.ic_dialog_alert, 
									"Error", 
									getActivity().getResources().getString(R.string.addgear_nosize));
						}
					}
				});
			}
			
			cancelBtn = (Button)getView().findViewById(R.id.cancelbutton);
			if(cancelBtn != null)
			{
				cancelBtn.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Return to gear overview
						WelderiaBaseActivity fca = (WelderiaBaseActivity) getActivity();
			            fca.switchContent(new GearOverviewFragment());
					}
				});
			}
			
			// Init Dummy Objects
			initDummyValues();
			
			// Init Spinner
			initBrandTypeYearSizesSpinner();
			// The spinners are set up from the bottom level upward, because each listener calls
			// the clear methods of the levels below it, and those use their spinners and adapters.
			// The gear type spinner comes last, once all four object adapters exist.
			initBrandTypeYearsSpinner();
			initBrandTypesSpinner();
			initBrandsSpinner();
			initGearTypeSpinner();
	}
	
	/**
	 * One constant per task slot; doInBackground calls the service for every constant except
	 * GEARTYPE.
	 */
	public enum EquipmentCommandType
	{
		GEARTYPE,
		BRAND,
		BRANDTYPE,
		BRANDTYPEYEAR,
		BRANDTYPEYEARSIZE,
		ADDGEAR
	}

	/**
	 * Snapshot of the user and the selections, handed to an EquipmentTask. As an inner class, each
	 * instance belongs to one fragment instance. doInBackground reads only the field that its
	 * command type needs.
	 */
	public class EquipmentCommand
	{
		private EquipmentCommandType equipmentCommandType;
		private Brand currentBrand;
		private BrandType currentBrandType;
		private BrandTypeYear currentBrandTypeYear;
		private BrandTypeYearSize currentBrandTypeYearSize;
		private GearType currentGearType;
		private User currentUser;
		
		public EquipmentCommandType getEquipmentCommandType()
		{
			return equipmentCommandType;
		}
		public void setEquipmentCommandType(
				EquipmentCommandType equipmentCommandType)
		{
			this.equipmentCommandType = equipmentCommandType;
		}
		public Brand getCurrentBrand()
		{
			return currentBrand;
		}
		public void setCurrentBrand(Brand currentBrand)
		{
			this.currentBrand = currentBrand;
		}
		public BrandType getCurrentBrandType()
		{
			return currentBrandType;
		}
		public void setCurrentBrandType(BrandType currentBrandType)
		{
			this.currentBrandType = currentBrandType;
		}
		public BrandTypeYear getCurrentBrandTypeYear()
		{
			return currentBrandTypeYear;
		}
		public void setCurrentBrandTypeYear(BrandTypeYear currentBrandTypeYear)
		{
			this.currentBrandTypeYear = currentBrandTypeYear;
		}
		public BrandTypeYearSize getCurrentBrandTypeYearSize()
		{
			return currentBrandTypeYearSize;
		}
		public void setCurrentBrandTypeYearSize(
				BrandTypeYearSize currentBrandTypeYearSize)
		{
			this.currentBrandTypeYearSize = currentBrandTypeYearSize;
		}
		public GearType getCurrentGearType()
		{
			return currentGearType;
		}
		public void setCurrentGearType(GearType currentGearType)
		{
			this.currentGearType = currentGearType;
		}
		public User getCurrentUser()
		{
			return currentUser;
		}
		public void setCurrentUser(User currentUser)
		{
			this.currentUser = currentUser;
		}
	}
	
	/**
	 * Each instance runs one command. onPreExecute shows the shared dialog, doInBackground calls
	 * the service method for the command type, and onPostExecute hides the dialog, then refreshes
	 * the spinners or, for ADDGEAR, switches to the overview. Lookup results reach the fragment
	 * through the listener callbacks, not through the returned command.
	 */
	private class EquipmentTask extends AsyncTask<EquipmentCommand, Void, EquipmentCommand>
	{
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// A task cancelled at destroy ends here, after the fragment has left its activity.
			if(getActivity() != null) setLoading(false);
		}
		@Override
		protected void onPostExecute(EquipmentCommand result)
		{
			super.onPostExecute(result);
			setLoading(false);
			// doInBackground returns the command it was given, so result carries the type that was
			// run. Add failures are reported separately through onFailure.
			if(result != null)
			{
				switch(result.getEquipmentCommandType())
				{
					case ADDGEAR:
						onChangeToGearOverview();
						break;
					default:
						onUpdateGui();
						break;
				}
			}
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			setLoading(true);
		}
		@Override
		protected EquipmentCommand doInBackground(EquipmentCommand... commands)
		{
			// Only the first command is read; startEquipmentTask always passes exactly one.
			EquipmentCommand cmd = commands[0];
			switch(cmd.getEquipmentCommandType())
			{
				case BRAND:
					equipmentService.getBrands(cmd.getCurrentGearType());
					break;
				case BRANDTYPE:
					equipmentService.getBrandTypes(cmd.getCurrentBrand()); 
					break;
				case BRANDTYPEYEAR:
					equipmentService.getBrandTypeYears(cmd.getCurrentBrandType()); 
					break;
				case BRANDTYPEYEARSIZE:
					equipmentService.getBrandTypeYearSizes(cmd.getCurrentBrandTypeYear()); 
					break;
				case ADDGEAR:
					equipmentService.addEquipment(cmd.getCurrentUser(), cmd.getCurrentBrandTypeYearSize());
					break;
				// GEARTYPE ends here without a service call.
				default: break;
			}
			return cmd;
		}
		public void setLoading(final boolean loading)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// A dialog is created only when loading is true and none exists. In every
					// other case an existing dialog is dismissed and the field cleared, whatever
					// the argument.
					if(loading && progressDialog == null)
					{
						progressDialog = ProgressDialog.show(
								getActivity(), 
								null, 
								getActivity().getResources().getString(R.string.loading), 
								true);
					}
					else if(progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}
	}
}
