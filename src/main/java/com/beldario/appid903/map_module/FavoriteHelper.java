package com.beldario.appid903.map_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.SubActivity;
import com.beldario.appid903.database.DbManager;
import com.beldario.appid903.database.MarkersTable;
import com.beldario.appid903.database.UserTable;
import com.beldario.appid903.helper.Settings;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps a map object's favorite flag in the user table and mirrors it into the markers table. Also
 * caches this app's favorite server ids for fast lookups.
 */
public class FavoriteHelper {
	final String LOG_TAG = "FavoriteHelper";

	Context context;
	SubActivity subActivity = null;
	String appId;

	public FavoriteHelper(Context context) {
		this.context = context;

		// Analytics events are sent only when the host is a SubActivity. Otherwise they are
		// skipped.
		if (context instanceof SubActivity) {
			subActivity = (SubActivity) context;
		}

		appId = new Settings().getAppId(context);
		
		// Fills the cache up front so checkObjectIdInDBFast works immediately. The cache changes
		// only when getFavoritesServerIds runs.
		getFavoritesServerIds();
	}

	/**
	 * item must contain "server_id", which is read once when the listener is set. isHaveRoutes
	 * stops the small circle from being shown.
	 */
	public void setOnClickListenerFromMarkers(final ImageView icon, final HashMap<String, String> item, final CircleView circleView,
			final CircleSmallView circleSmallView, final boolean isHaveRoutes) {
		final String serverId = item.get("server_id");

		icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (subActivity != null) {
					subActivity.sendEvent("favorites", "map list", "loads");
				}

				// 0 means already a favorite, so ask before deleting. 2 means not stored, so
				// insert the full row. 1 means stored but not a favorite, so only set the flag.
				int result = checkObjectIdInDB(serverId);
				if (result == 0) {// delete

					if (subActivity != null) {
						subActivity.sendEvent("favorites", "map list", "delete press");
					}

					// Deletion waits for the dialog. The cache refresh below runs before the user
					// answers, so the dialog handler refreshes it again after deleting.
					showDeleteDialog(item, icon, circleView, circleSmallView, isHaveRoutes);

				} else if (result == 2) {// insert (new)
					if (subActivity != null) {
						subActivity.sendEvent("favorites", "map list", "insert press");
					}

					insertFavorite(item);
					checkMarker(serverId, icon);

					updateCircle(circleView, circleSmallView, isHaveRoutes);
				} else {// update

					if (subActivity != null) {
						subActivity.sendEvent("favorites", "map list", "update press");
					}

					updateFavorite(item);
					checkMarker(serverId, icon);

					updateCircle(circleView, circleSmallView, isHaveRoutes);

				}

				getFavoritesServerIds();
			}
		});
	}

	/**
	 * A count of 1 with no routes slides the small circle in if it is GONE. A count of 0 slides it
	 * out. The count covers every app_id.
	 */
	private void updateCircle(CircleView circleView, CircleSmallView circleSmallView, boolean isHaveRoutes) {
		if (circleView != null) {
			int size = getFavoriteCount();
			circleView.setCircleTextWithAnimate(size + "");

			if (size == 1 && isHaveRoutes==false) {

				if (circleSmallView != null) {
					if(circleSmallView.getVisibility() == View.GONE){
					    circleSmallView.showCircleWithAnimate();
					}
				}

			} else if (size == 0) {

				if (circleSmallView != null) {						
					// Raises circleView in its parent's drawing order while the small circle
					// slides out.
					circleView.bringToFront();
					circleSmallView.hideCircleWithAnimate();
				}

			}
		}
	}

	/**
	 * Removes the row entirely rather than clearing its flag, then clears the flag in the markers
	 * table.
	 */
	private void deleteFavoritePointFromDB(HashMap<String, String> item) {
		String serverId = item.get("server_id");

		DbManager userDB = new UserTable(context);
		userDB.delete("server_id=?", new String[]{serverId});		
		userDB.closeDatabase();
		
		updateFavoriteInMarkersTable(serverId, 0);
	}

	/**
	 * The view may be a TextView or an ImageView; any other view is left unchanged. Result 0 shows
	 * the "in favorite" state, while 1 or 2 show the "add" state.
	 */
	public void checkMarker(String serverId, View view) {

		int result = checkObjectIdInDB(serverId);

		ImageView iv = null;
		TextView tv = null;

		if (view instanceof ImageView)
			iv = (ImageView) view;
		if (view instanceof TextView)
			tv = (TextView) view;

		if (result == 0) {

			if (tv != null) {
				tv.setText(context.getResources().getString(R.string.contact_page_in_favorite));
			} else if (iv != null) {
				Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(iv);
			}
		} else {// 1 or 2
			if (tv != null) {
				tv.setText(context.getResources().getString(R.string.contact_page_to_favorite_button));
			} else if (iv != null) {
				Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(iv);
			}
		}
	}

	/**
	 * Insert new item in the favorites list.
	 * 
	 * @param map
	 *            the item's column values.
	 */
	private void insertFavorite(HashMap<String, String> map) {
		String serverId = map.get("server_id");
		// Build ContentValues to insert new item.
		// Copies the map entries that are user-table columns; id is left to AUTOINCREMENT.
		ContentValues values = new ContentValues();
		for (String column : UserTable.allUserColumns) {
			if (!column.equals("id") && map.containsKey(column)) {
				values.put(column, map.get(column));
			}
		}

		// Stored as the integer 1. Readers compare the value against the string "1".
		values.put("favorite", 1); // here check is user favorite

		// clear old data
		values.remove("tel_ext");
		values.remove("website");
		values.remove("email");
		values.remove("opening_hours");
		values.remove("descriptionUrl");
		values.remove("descriptionAuthor");
		values.remove("ratingPlus");
		values.remove("ratingMinus");
		values.remove("description");

		// Open database.
		DbManager userDB = new UserTable(context);		
		
		// The app_id column is written only from schema version 5 onward and only for a non-empty
		// appId. Rows without it do not match the app_id filter in getFavoritesServerIds.
		if(userDB.getVersion()>=5){
			if(appId.equals("")==false)
				values.put("app_id", appId);
		}
		
		userDB.insert(values);
		userDB.closeDatabase();
		
		// Keeps the markers table flag in step with the user table.
		updateFavoriteInMarkersTable(serverId, 1);
	}

	/**
	 * Mark an existing item as favorite.
	 * 
	 * @param map
	 *            the item's column values.
	 */
	private void updateFavorite(HashMap<String, String> map) {
		String serverId = map.get("server_id");
		
		// Only favorite and app_id are written. Every other stored column keeps its value.
		ContentValues values = new ContentValues();
		
		values.put("favorite", 1); // here check is user favorite

		// clear old data
		values.remove("tel_ext");
		values.remove("website");
		values.remove("email");
		values.remove("opening_hours");
		values.remove("descriptionUrl");
		values.remove("descriptionAuthor");
		values.remove("ratingPlus");
		values.remove("ratingMinus");			

		// Open database.
		DbManager userDB = new UserTable(context);
		
		if(userDB.getVersion()>=5){
			if(appId.equals("")==false)
				values.put("app_id", appId);
		}
		
		userDB.update(values, "server_id=?", new String[]{serverId});		
		userDB.closeDatabase();
		
		updateFavoriteInMarkersTable(serverId, 1);
	}

	private void updateFavoriteInMarkersTable(String serverId, int favorite) {
		ContentValues values = new ContentValues();		
		values.put("favorite", favorite);
		MarkersTable markersDB = new MarkersTable(context, new Settings().getDbFileName(context, LOG_TAG));		
		markersDB.update(values, "server_id=?", new String[]{serverId});
		markersDB.closeDatabase();
	}

	/**
	 * Calculate and return count of favorite items in DB.
	 */
	protected int getFavoriteCount() {
		UserTable myDB = new UserTable(context);
		// Ensures the table exists so the select works on first use. Counts favorites across all
		// app_ids.
		myDB.createTableIfNotExists();
		// Query the favorite rows and count them.
		SparseArray<HashMap<String, String>> array = myDB.select(new String[] { "id" }, "favorite=?", new String[] { "1" });
		myDB.closeDatabase();
		return array.size();
	}

	/**
	 * Show dialog to ask user about deleting selected item.
	 * 
	 * @param item
	 *            the selected item.
	 */
	private void showDeleteDialog(final HashMap<String, String> item, final View view, final CircleView circleView,
			final CircleSmallView circleSmallView, final boolean isHaveRoutes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.default_are_you_sure));
		builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFavoritePointFromDB(item);
				String serverId = item.get("server_id");
				checkMarker(serverId, view);
				getFavoritesServerIds();

				updateCircle(circleView, circleSmallView, isHaveRoutes);
			}
		});
		builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	ArrayList<String> favoritesServerId = new ArrayList<String>();

	public void getFavoritesServerIds() {
		UserTable userDB = new UserTable(context);
		// The cache is cleared and rebuilt only when the table exists. Otherwise it keeps its
		// previous contents.
		if (userDB.isTableExists()) {
			String[] columns = new String[] { "server_id" };
			String where = "favorite=? AND app_id=?";
			String[] params = new String[] { "1", appId };

			SparseArray<HashMap<String, String>> favoritesServerIdsArray = userDB.select(columns, where, params);

			userDB.closeDatabase();

			favoritesServerId.clear();

			for (int i = 0; i < favoritesServerIdsArray.size(); i++) {
				// SparseArray.get(i) looks up by key, so this relies on select keying its rows 0
				// to size-1.
				favoritesServerId.add(favoritesServerIdsArray.get(i).get("server_id"));
			}
		}

	}

	/**
	 * Reads only the in-memory cache, which filters by app_id and is stale until
	 * getFavoritesServerIds runs again.
	 */
	public boolean checkObjectIdInDBFast(String id) {
		return favoritesServerId.contains(id);
	}

	/**
	 * Check in user db object by ObjectId
	 * 
	 * @param id
	 * @return 0 if the object is a favorite; 1 if the object is stored but
	 *         not a favorite; 2 if the object is not stored yet (or the table
	 *         does not exist).
	 */
	public int checkObjectIdInDB(String id) {
		// Stays 1 when a row exists but its favorite value is not "1".
		int resultCode = 1;
		UserTable userDB = new UserTable(context);
		if (userDB.isTableExists()) {
			SparseArray<HashMap<String, String>> user = userDB.select(new String[] { "favorite" }, "server_id=?", new String[] { id });
			userDB.closeDatabase();

			if (user.size() <= 0) {
				resultCode = 2;
			} else if (user.get(0).get("favorite").equals("1")) {
				resultCode = 0;
			}
		} else {
			resultCode = 2;
		}

		userDB.closeDatabase();

		return resultCode;
	}

}
