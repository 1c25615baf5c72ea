/*
 * Shows one tab of installed apps in a RecyclerView; the tab index from the arguments picks
 * MoveApps.apps_movable, apps_sd or apps_phone as its list. onCreateView builds the list and
 * adapter, and onResume re-points the adapter at the current static list and swaps in the empty
 * view when there are no rows. Each view holder fills in one row and opens a tab-specific popup
 * menu. A per-row gesture listener runs the tap action or, after a long press, toggles rows in a
 * multi-select mode flagged by the static MoveApps.activatedMultiSelect. Selections are kept by
 * package name and read back through getSelectedItems.
 */
package com.tornerix.moveapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This fragment holds apps related to the package movement 
 */
public class MoveAppsFragment extends Fragment {
	
	/**
	 * Bundle key for the tab index, 0, 1 or 2, which the creator of this fragment must put into
	 * its arguments.
	 */
	public static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";

	/**
	 * Read by the view holders and the gesture listener as well, to pick the popup menu, the
	 * warning color and the single-tap action.
	 */
	public int tabPosition;
	/**
	 * Set only in onCreateView, so onResume, checkForEmpty and getSelectedItems rely on the view
	 * having been created first.
	 */
	MoveAppsAdapter itemsAdapter;
	ArrayList<PInfo> items;
	RecyclerView listView;
	TextView emptyView;
	private View view = null;
	private boolean resumeDone = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.move_apps_child, container, false);
        
    	//Get Fragment information
        Bundle args = getArguments();
        // Bundle.getInt returns 0 when the key is absent, so a fragment created without the
        // argument behaves as tab 0.
        tabPosition = args.getInt(ARG_SECTION_NUMBER);
        
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        
        //Creates Recycler list adapter
        listView = (RecyclerView) view.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        listView.setLayoutManager(layoutManager);
        // Row changes don't change the RecyclerView's own size, so it can skip a full relayout on
        // each insert or removal.
        listView.setHasFixedSize(true);

		// The adapter keeps a reference to the static list itself, so addData and removeData below
		// change that MoveApps list directly.
		if (tabPosition == 0) {          
			itemsAdapter = new MoveAppsAdapter(MoveApps.apps_movable);   
    	} else if (tabPosition == 1) {
    		itemsAdapter = new MoveAppsAdapter(MoveApps.apps_sd);
    	    
    	} else if (tabPosition == 2) { 
    		itemsAdapter = new MoveAppsAdapter(MoveApps.apps_phone);
    	}

		listView.setAdapter(itemsAdapter);
        
    	return view;
    }

    /**
     * Shows the empty text instead of the list when the adapter has no rows; onResume calls it
     * after each list swap so visibility matches the new count.
     */
    public void checkForEmpty() {
    	if (itemsAdapter.getItemCount() == 0) {
   			emptyView.setVisibility(View.VISIBLE);
   			listView.setVisibility(View.GONE);
    	} else {
   			emptyView.setVisibility(View.GONE);
   			listView.setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
	public void onResume () { //called on fragment creation & resume
    	super.onResume();

		if (tabPosition == 0) {          
    		itemsAdapter.itemsChanged(MoveApps.apps_movable);
    	} else if (tabPosition == 1) {
    		itemsAdapter.itemsChanged(MoveApps.apps_sd);
    	} else if (tabPosition == 2) { 
    		itemsAdapter.itemsChanged(MoveApps.apps_phone);
    	}
    	
    	checkForEmpty();
    	
        resumeDone = true;
    }

    /**
     * Delegates to the adapter, so this only works after onCreateView has created it.
     */
    public ArrayList<PInfo> getSelectedItems() {
    	return itemsAdapter.getSelectedItems();
    }

    /**
     * Binds the current list to rows and keeps the multi-select state; the selection survives list
     * swaps in itemsChanged because it is keyed by package name, not position.
     */
    class MoveAppsAdapter extends RecyclerView.Adapter<MoveAppsAdapter.ListItemViewHolder> {

		//Owning fragment, used by the gesture listener
		final MoveAppsFragment fragment = MoveAppsFragment.this;
		/**
		 * Maps package name to the id recorded when the row was selected; a package can appear
		 * only once however often it is toggled.
		 */
		private Map<String, Integer> selectedItems = new HashMap<String, Integer>();
        private List<PInfo> items;

        /**
         * A null list is rejected at once rather than failing later in getItemCount.
         */
        MoveAppsAdapter(List<PInfo> items) {
            if (items == null) {
                throw new IllegalArgumentException("modelData must not be null");
            }
            this.items = items;
            selectedItems = new HashMap<String, Integer>();
        }
        
        /**
         * Replaces the backing list and rebinds every row; existing selections are kept.
         */
        public void itemsChanged(List<PInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void addData(PInfo data, int position) {
            items.add(position, data);
            notifyItemInserted(position);
        }
        
        public void removeData(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        public PInfo getItem(int position) {
        	return items.get(position);
        }
        
        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view, viewGroup, false);
            return new ListItemViewHolder(itemView);
        }

        @SuppressLint("NewApi")
		@Override
        public void onBindViewHolder(final ListItemViewHolder viewHolder, final int position) {
        	// The bound position is used only here; the touch handling below asks the holder for
        	// its current adapter position, so a row moved since binding still acts on the right
        	// item.
        	final PInfo item = items.get(position);
            viewHolder.setItem(item);	//Set data

            // Below API 11 (as reported by HomeActivity.isBelowLevel11) the highlight is also
            // drawn by swapping background drawables, depending on whether multi-select is on.
            if (!HomeActivity.isBelowLevel11)
                //Set or remove highlight
            	viewHolder.itemView.setActivated(selectedItems.containsKey(item.pname));
            else {
                //Set or remove highlight
                ViewCompat.setActivated(viewHolder.itemView, selectedItems.containsKey(item.pname));
                if (MoveApps.activatedMultiSelect) {
                	if (selectedItems.containsKey(item.pname))
                		viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape_act);
                	else 
                		viewHolder.itemView.setBackgroundResource(R.drawable.list_view_shape);
                } else 
                	viewHolder.itemView.setBackgroundResource(R.drawable.list_selector_rcv);
            }
            
            //Taps and long presses are handled through a gesture detector
            viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            	// A new listener and detector are attached on every bind, each tied to this
            	// holder, so gestures always reach the holder's current position.
            	GestureDetectorCompat gd = new GestureDetectorCompat(viewHolder.context, new RecyclerViewGestureListener(MoveAppsAdapter.this, viewHolder));
            	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gd.onTouchEvent(event);
				}
			});

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Example: selecting the row at position 3 whose oldID is -1 stores 3, and with oldID 7 it
         * stores 7; toggling the same package again removes it whatever id was stored.
         */
        public void toggleSelection(int pos) {
       		String pname = items.get(pos).pname;
      		// Toggling the item
    		if (selectedItems.containsKey(pname)) {
    			selectedItems.remove(pname);
    		} else {
    			int id = pos;
    			
    			if (items.get(pos).oldID != -1)
    				id = items.get(pos).oldID;
    			
    			selectedItems.put(pname, id);
    		}

    		// Rebinds every row so that each highlight matches the updated map.
    		notifyDataSetChanged();
        }
        
        /**
         * Remove all selected items
         * 
         */
        public void clearSelections() {
            // Also ends multi-select mode and redraws rows so the highlights disappear.
            selectedItems.clear();
            MoveApps.activatedMultiSelect = false;
            notifyDataSetChanged();
        }
        
        /**
         * Unlike clearSelections this doesn't notify the adapter, so rows keep their old highlight
         * until they are next bound.
         */
        public void clearSelectedItems() {
        	selectedItems = new HashMap<String, Integer>();
            MoveApps.activatedMultiSelect = false;
        }

        public int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * Returns the stored ids in HashMap iteration order, which need not match the order of
         * selection or of the list.
         */
        public List<Integer> getSelectedItemsIds() {
            List<Integer> items = new ArrayList<Integer>(selectedItems.size());
            for (String key : selectedItems.keySet()) {
     		   items.add(selectedItems.get(key));
            }
            
            return items;
        }
        
        /**
         * The result follows the order of MoveApps.allApps and leaves out selected packages that
         * aren't in that list.
         */
        public ArrayList<PInfo> getSelectedItems() {
            ArrayList<PInfo> items = new ArrayList<PInfo>(selectedItems.size());
            // By package name: the stored positions go stale after a search, a re-sort or a reload
            for (PInfo app : MoveApps.allApps) {
                if (selectedItems.containsKey(app.pname))
                    items.add(app);
            }

            return items;
        }

		/**
		 * View holder to display each RecylerView item
		 */
        public class ListItemViewHolder extends RecyclerView.ViewHolder {
			/**
			 * Taken from the row view; used for resources, popup menus and the app actions started
			 * from this row.
			 */
			Context context;
			ImageView icon;
			TextView appName, pkgName, version, date, size;
			ImageView appSD, options;

            /**
             * Replaced by setItem on every bind; the menu handlers read it when clicked, so they
             * act on the app the row shows at that moment.
             */
            PInfo item;
            
			public ListItemViewHolder(View itemView) {
				super(itemView);
				context  = itemView.getContext();
	            icon = (ImageView) itemView.findViewById(R.id.icon);
	            appName = (TextView) itemView.findViewById(R.id.appName);
	            pkgName = (TextView) itemView.findViewById(R.id.packageName);
	            appSD = (ImageView) itemView.findViewById(R.id.appSD);
	            version = (TextView) itemView.findViewById(R.id.version);
	            date = (TextView) itemView.findViewById(R.id.date);
	            size = (TextView) itemView.findViewById(R.id.size);
	            options = (ImageView) itemView.findViewById(R.id.options);
	            
	            // The popup menu and the handled entries depend on the fragment's tab; only tab 0
	            // offers the ignore-list entries and Move to SD.
	            options.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (tabPosition == 0) {
						    //Creating the instance of PopupMenu  
				            PopupMenu popupMenu = new PopupMenu(context, v);  
				  
				            //Inflating the Popup using xml file  
				            popupMenu.inflate(R.menu.move_apps_movable);  
				  
			 	            // Exactly one of the two ignore-list entries is shown, chosen by the
			 	            // app's current ignored flag.
			 	            if (item.ignored) {
			 	            	popupMenu.getMenu().findItem(R.id.appAddIgnoreList).setVisible(false);
			 	            	popupMenu.getMenu().findItem(R.id.appRemoveIgnoreList).setVisible(true);
			 	            } else {
			 		            popupMenu.getMenu().findItem(R.id.appAddIgnoreList).setVisible(true);
			 	            	popupMenu.getMenu().findItem(R.id.appRemoveIgnoreList).setVisible(false);
			 	            }
			 	            
				            popupMenu.show();  
				            
				            //registering popup with OnMenuItemClickListener  
				            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
				                // The parameter item hides the holder's item field, so the app is
				                // reached through ListItemViewHolder.this.item in every case.
				                public boolean onMenuItemClick(MenuItem item) {  
				                	boolean handled = false;
				                	 switch (item.getItemId()) {
					                    case R.id.appOpen:
					    		        	HomeActivity.openApp(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
					                        break; 
					                    case R.id.appMove2SD:
					    		        	MoveApps.checkWarnings(ListItemViewHolder.this.item,false,context, true);
					                    	handled = true;
				                            break;
					                    case R.id.appAddIgnoreList:
				    			        	MoveApps.addToIgnoreList(ListItemViewHolder.this.item.pname, context);
				    			        	// After the ignore list changes, a refresh broadcast
				    			        	// is sent so the lists are reloaded with the new
				    			        	// ignored state.
				    			        	MoveApps.CallRefreshBroadcast(getActivity());
					                    	handled = true;
					                        break;
					                    case R.id.appRemoveIgnoreList:
				                        	MoveApps.removeFromIgnoreList(ListItemViewHolder.this.item.pname, context);
				    			        	MoveApps.CallRefreshBroadcast(getActivity());
					                    	handled = true;
					                        break;
				                        case R.id.appPlaystore:
				    			        	HomeActivity.openMarket(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
				                            break;
				                        case R.id.appUninstall:
				    			        	HomeActivity.uninstallApp(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
				                            break;
				                        default:
				                            break;
				                    }
				                	 return handled;
				                }  
				            });
				        } else if (tabPosition == 1) {
							//Creating the instance of PopupMenu  
				            PopupMenu popupMenu = new PopupMenu(context, v);  
				  
				            //Inflating the Popup using xml file  
				            popupMenu.inflate(R.menu.move_apps_sd);  
				  
				            popupMenu.show();  
				            
				            //registering popup with OnMenuItemClickListener  
				            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
				                public boolean onMenuItemClick(MenuItem item) {  
				                	boolean handled = false;
				                	 switch (item.getItemId()) {
					                	 case R.id.appOpen:
					    		        	HomeActivity.openApp(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
					                        break; 
				                         case R.id.appPlaystore:
				    			        	HomeActivity.openMarket(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
				                            break;
					                     case R.id.appUninstall:
				    			        	HomeActivity.uninstallApp(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
				                            break;
					                     case R.id.appMove2Phone:
				    		    			// Shows the help text first and then opens the system
				    		    			// details page for this package.
				    		    			HomeActivity.showHelpMessage(context.getString(R.string.move_app_to_phone));
				    			        	HomeActivity.openDetails(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
				                            break;
				                        default:
				                            break;
				                    }
				                	 return handled;
				                }  
				            });
				        } else {
							//Creating the instance of PopupMenu  
				            PopupMenu popupMenu = new PopupMenu(context, v);  
				  
				            //Inflating the Popup using xml file  
				            popupMenu.inflate(R.menu.move_apps_phone);  
				  
				            popupMenu.show();  
				            
				            //registering popup with OnMenuItemClickListener  
				            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
				                public boolean onMenuItemClick(MenuItem item) {  
				                	boolean handled = false;
				                	 switch (item.getItemId()) {
					                	 case R.id.appOpen:
					    		        	HomeActivity.openApp(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
					                        break; 
				                         case R.id.appPlaystore:
				    			        	HomeActivity.openMarket(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
				                            break;
					                     case R.id.appUninstall:
				    			        	HomeActivity.uninstallApp(ListItemViewHolder.this.item.pname, context);
					                    	handled = true;
				                            break;
				                        default:
				                            break;
				                    }
				                	 return handled;
				                }  
				            });
				        }
					}
				});
			}
			
			/**
			 * Fills every view of the row from the given app and remembers it for the menu
			 * handlers.
			 */
			public void setItem(PInfo item) { 
				this.item = item;
	            appName.setText(item.appname);
		        //only mark as warning for movable tab
	            if (tabPosition == 0) {
			        // On tab 0 the name turns to the warning color only when the app starts on
			        // boot or has a widget and MoveApps.showMoveWarning is at least 1; on other
			        // tabs the text color is left as inflated.
			        if (!(item.onboot || item.widget) || (MoveApps.showMoveWarning < 1))
			        	appName.setTextColor(context.getResources().getColor(R.color.appName));
			        else
			        	appName.setTextColor(context.getResources().getColor(R.color.warning));
	            }
	            
	   	        pkgName.setText(item.pname); 
		        icon.setImageDrawable(item.icon);
		    
		        if (item.versionName != null) {
					// Names longer than 13 characters are cut to 10 plus an ellipsis, e.g.
					// "1.2.3.456789-beta" shows as "Ver: 1.2.3.4567...", so at most 13 characters
					// are shown.
					if (item.versionName.length() > 13)
						version.setText("Ver: " + item.versionName.substring(0, 10) + "...");
					else
						version.setText("Ver: " + item.versionName);
		        } else {
		        	version.setText("Ver: ");
		        }

				// installDate is read as milliseconds since the epoch and formatted in the
				// device's default locale.
				Date d = new Date(item.installDate);
	            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
				date.setText(sdf.format(d));
				size.setText(HomeActivity.sizeToStr(item.codeSize));
			}
		}

        /**
         * Manage clicks on the RecylerView item. Used as GestureDetector 
         */
        class RecyclerViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        	/**
        	 * Holds the adapter and the one holder this detector was created for, fixed for the
        	 * life of the touch listener.
        	 */
        	final MoveAppsAdapter adapter;
        	final ListItemViewHolder viewHolder;

        	RecyclerViewGestureListener(MoveAppsAdapter adapter, ListItemViewHolder viewHolder) {
        		super();
        		this.adapter = adapter;
        		this.viewHolder = viewHolder;
        	}

        	@Override
        	public boolean onSingleTapConfirmed(MotionEvent e) {
                	PInfo temp_pi;
        	
                	// In multi-select mode the toggle itself is done by onSingleTapUp; here the
                	// mode only ends once the selection count has dropped to zero.
                	if (MoveApps.activatedMultiSelect) {
                		if (adapter.getSelectedItemCount() == 0)
                			//Unselecting all items, hence turn off multiSelect
                			MoveApps.activatedMultiSelect = false;
                	} else if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                		//Not in multiSelect mode
            			temp_pi = adapter.getItem(viewHolder.getAdapterPosition());
                		// Outside multi-select mode, tab 0 runs the move checks for the tapped
                		// app, while the other tabs open the system details page, with tab 1 first
                		// showing the move-to-phone help text.
                		if (adapter.fragment.tabPosition == 0) {
            				MoveApps.checkWarnings(temp_pi, false, viewHolder.context, true);
                		} else {
            				if (adapter.fragment.tabPosition == 1)
            	    			HomeActivity.showHelpMessage(adapter.fragment.getString(R.string.move_app_to_phone));
            				HomeActivity.openDetails(temp_pi.pname, viewHolder.context);
            			}
                	}  
    	
        	    return super.onSingleTapConfirmed(e);
        	}
	
        	/**
        	 * The first long press switches on multi-select and toggles the pressed row by reusing
        	 * onSingleTapUp; a long press while the mode is already on changes nothing.
        	 */
        	@Override
        	public void onLongPress(MotionEvent e) {
        		//Start multiSelect mode and select the pressed item
        		if (!MoveApps.activatedMultiSelect) {
        			MoveApps.activatedMultiSelect = true;
        			onSingleTapUp(e);
        		}
                super.onLongPress(e);
        	}
   
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
            	// Toggles only while multi-select is on and the holder still has a position in the
            	// adapter.
            	if (MoveApps.activatedMultiSelect && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            		adapter.toggleSelection(viewHolder.getAdapterPosition());
            	}
                return super.onSingleTapUp(e);
            }
        }
    }
}
