/*
 * Supplies the cells of a home-screen widget's favorite-apps grid through the RemoteViewsService
 * factory callbacks. On construction it reads default apps from a system XML file or a bundled
 * resource and seeds the widget's database rows if none exist. Each getViewAt call reads the
 * slot's row, checks that the app is still installed and launchable, and reads badge counts from a
 * content provider. It then builds a cell with an icon, title, optional badge or delete button,
 * divider and click fill-in intents. A content observer on the badge URI makes the widget re-fetch
 * its cells whenever badge data changes.
 */
package com.sec.android.favoriteappwidget;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Set from a resource in the constructor; getCount returns it, so the grid always has this
     * many cells, filled or empty, and it also sizes appinfo.
     */
    static int MAX_FAVORITE_NUMBER;
    /**
     * Refreshed from the current configuration in every getLoadingView call; being static, the
     * last factory to load sets it for all.
     */
    public static int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Position of the last grid cell, read from a resource; getViewAt hides the divider for this
     * cell.
     */
    private static int POSITION_END;
    /**
     * Static badge resources are reloaded by ShowBadgedraw on every getViewAt, which must run
     * before createBadgeDrawable uses them.
     */
    private static Drawable sBadgeDrawable;
    private static int sFontSizeDefault;
    private static int sFontSizeSmall;
    private static int prevOrientation = Configuration.ORIENTATION_PORTRAIT;

    private static final Uri BADGE_URI = Uri.parse("content://com.sec.badge/apps");
    /**
     * Rows of [packageName, className] filled in file order by loadAppInfoDefaults; unfilled rows
     * stay null and become empty slots. Static, so each new factory replaces it for all instances.
     */
    private static String[][] appinfo = null;
    /**
     * Copy of the position being built, used only by the divider test.
     */
    private int position_check = 0;
    private int mAppWidgetId;
    private Context mContext;
    private FavoriteAppDBControll mDbControll;
    private Handler mHandler = new Handler();
    /**
     * Shared buffer for stringbuild, cleared at the start of each call.
     */
    private StringBuilder mStringBuilder = new StringBuilder();
    /**
     * Default favorites copied from appinfo by FavoriteDataProvider and used once to seed the
     * database.
     */
    public ArrayList<FavoriteDataPoint> sData = new ArrayList<FavoriteDataPoint>();

    /**
     * Package and class name of one favorite slot.
     */
    class FavoriteDataPoint {
        String packageName;
        String className;
        FavoriteDataPoint(String p, String c) {
            packageName = p;
            className = c;
        }
    }

    /**
     * Registered on the badge URI with descendants in the constructor; any change asks
     * AppWidgetManager to re-fetch the grid, so getViewAt runs again and re-reads the badge
     * counts.
     */
    private final ContentObserver mBadgeObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            AppWidgetManager gm = AppWidgetManager.getInstance(mContext);
            gm.notifyAppWidgetViewDataChanged(mAppWidgetId,
                    R.id.gridview);
        }
    };

    /**
     * Created by ShowBadgedraw; createBadgeDrawable switches its text size per count.
     */
    private Paint mPaint;
    /**
     * Reused first for the badge drawable's padding and then for the text bounds in
     * createBadgeDrawable.
     */
    private Rect mBoundsRect = new Rect();

    /**
     * Order matters: resources are read first, so appinfo can be sized before loadAppInfoDefaults
     * fills it, and updateFavoriteDB then needs the filled appinfo to seed rows.
     */
    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        POSITION_END = mContext.getResources().getInteger(R.integer.end_favorite_position);
        MAX_FAVORITE_NUMBER = mContext.getResources().getInteger(R.integer.max_favorite_count);
        // Sized before parsing; the parse stops once this many entries are stored, so it never
        // indexes past the array.
        appinfo = new String[MAX_FAVORITE_NUMBER][2];
        loadAppInfoDefaults();
        updateFavoriteDB(mAppWidgetId);
        ContentResolver contentResolver = context.getContentResolver();
        // Paired with the unregister call in onDestroy.
        contentResolver.registerContentObserver(BADGE_URI, true, mBadgeObserver);
    }

    @Override
    public void onCreate() {
        // A new controller is opened here because updateFavoriteDB closes the one it used during
        // construction.
        mDbControll = new FavoriteAppDBControll(mContext);
        // Stores 99 as the moving-item position; getViewAt dims the icon of the cell whose
        // position equals this value, so no cell matches unless there are more than 99 slots.
        FavoriteSettingManager.setSaveFistIcon(mContext, mAppWidgetId, 99);
    }

    @Override
    public void onDestroy() {
        // Stops badge callbacks for a widget whose factory is gone, then releases the database
        // controller.
        mContext.getContentResolver().unregisterContentObserver(mBadgeObserver);
        if(mDbControll != null) {
            mDbControll.close();
            mDbControll = null;
        }
    }

    @Override
    public int getCount() {
        return MAX_FAVORITE_NUMBER;
    }

    /**
     * Loads the badge background and prepares the paint used for badge text.
     */
    public void ShowBadgedraw() {
        Resources r = mContext.getResources();
        sBadgeDrawable = r.getDrawable(R.drawable.homescreen_menu_noti_bg);
        sFontSizeDefault = r.getDimensionPixelSize(R.dimen.badge_fontsize_default);
        sFontSizeSmall = r.getDimensionPixelSize(R.dimen.badge_fontsize_small);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(sFontSizeDefault);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
    }

    /**
     * Builds the DB selection for the given widget id and position.
     */
    String stringbuild( final int appWidgetId, final int position) {
        // Clearing the shared builder keeps an earlier selection from prefixing this one. For
        // example, stringbuild(7, 3) returns widget_id = '7' AND position = '3'.
        mStringBuilder.setLength(0);
        mStringBuilder.append("widget_id");
        mStringBuilder.append(" = '");
        mStringBuilder.append(appWidgetId);
        mStringBuilder.append("' AND ");
        mStringBuilder.append("position");
        mStringBuilder.append(" = '");
        mStringBuilder.append(position);
        mStringBuilder.append("'");
        return mStringBuilder.toString();
    }

    /**
     * Builds one cell: read the slot's app from the database, drop it if the package is gone, take
     * its badge count, resolve its launch activity and icon, then set views and click intents for
     * both the portrait and landscape containers in the same RemoteViews.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        final Resources resources = mContext.getResources();
        String sPackageName = null;
        String sClassName = null;
        String sTitleString = null;
        Drawable sIcondrawble = null;
        boolean sHasBadge = false;
        int total_badge_count = 0;
        if (mDbControll == null) {
            Log.d("FavoriteWidgetService", "mDbControll == null");
        }
        position_check = position;
        // The slot is taken by moving to row index position, not by matching the position column,
        // so the query's row order is what maps rows to cells.
        final Cursor c = mDbControll.idQuery("widget_id = " + mAppWidgetId);
        final ContentResolver resolver = mContext.getContentResolver();
        final Cursor c_badge = resolver.query(BADGE_URI, null, null, null, null);
        // Reloads the badge drawable and paint so createBadgeDrawable below has them.
        ShowBadgedraw();
        try {
            // When there are fewer rows than position + 1, both names stay null and the cell is
            // drawn as an empty add slot.
            if (c != null && c.moveToPosition(position)) {
                final int packagenameColumn = c.getColumnIndex("packagename");
                final int classnameColumn = c.getColumnIndex("classname");
                sPackageName = c.getString(packagenameColumn);
                sClassName = c.getString(classnameColumn);
            }
        } catch (Exception e) {
            // Any failure reading the row is treated the same as an empty slot.
            sPackageName = null;
            sClassName = null;
        } finally {
            c.close();
        }

        final PackageManager packageManager = mContext.getPackageManager();
        try {
            // Only checks that the package is installed; a NameNotFoundException clears both names
            // so an uninstalled app shows as an empty slot.
            packageManager.getApplicationInfo(sPackageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            sPackageName = null;
            sClassName = null;
        }

        if (sPackageName != null && c_badge != null) {
            while (c_badge.moveToNext()) {
                // Column 2 of the badge row is compared with the slot's class name and column 3
                // holds the count; if several rows match with positive counts, the last one read
                // wins.
                if (c_badge.getString(2).equals(sClassName) == true && c_badge.getInt(3) > 0) {
                    sHasBadge = true;
                    total_badge_count = c_badge.getInt(3);
                }
            }
        }
        if (c_badge != null) {
            c_badge.close();
        }
        if (sPackageName != null) {
            // If no launch activity resolves, the slot's row is blanked in the database so later
            // calls also see it as empty.
            final ResolveInfo launchResolveInfo = findActivity(packageManager, sPackageName, sClassName);
            if (launchResolveInfo == null) {
                sPackageName = null;
                sClassName = null;
                final ContentValues initialValues = new ContentValues();
                initialValues.put("packagename", (String) null);
                initialValues.put("classname", (String) null);
                initialValues.put("position ", position);
                initialValues.put("widget_id", mAppWidgetId);
                mDbControll.update(initialValues, stringbuild(mAppWidgetId, position));
            } else {
                // Prefers the density-specific icon from getIcon and falls back to the resolved
                // activity's default icon when that returns null.
                sIcondrawble = getIcon(packageManager, launchResolveInfo);
                if (sIcondrawble == null) {
                    sIcondrawble = launchResolveInfo.loadIcon(packageManager);
                }
                sTitleString = launchResolveInfo.loadLabel(packageManager).toString();
                Log.i("FavoriteWidgetService", "title : " + sTitleString);
            }
        }
        RemoteViews grid_info = new RemoteViews(mContext.getPackageName(), R.layout.grid_info);
        // Both containers are always filled; only their visibility follows the orientation, and
        // any other orientation leaves the layout's own visibility.
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            grid_info.setViewVisibility(R.id.port_container,View.VISIBLE);
            grid_info.setViewVisibility(R.id.land_container,View.GONE);
        } else if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            grid_info.setViewVisibility(R.id.port_container,View.GONE);
            grid_info.setViewVisibility(R.id.land_container,View.VISIBLE);
        }
        // Empty slots show the add icon and label in both containers.
        if (sPackageName == null ) {//initial or after delete application
            grid_info.setImageViewResource(R.id.port_grid_app_icon, R.drawable.homescreen_quick_navigation_add);
            grid_info.setTextViewText(R.id.port_grid_app_title,resources.getString(R.string.add_favorite));
            grid_info.setImageViewResource(R.id.land_grid_app_icon, R.drawable.homescreen_quick_navigation_add);
            grid_info.setTextViewText(R.id.land_grid_app_title,resources.getString(R.string.add_favorite));

        } else if (FavoriteSettingManager.getSaveFistIcon(mContext, mAppWidgetId, 0) == position) {//current application is moving
            // The dimmed bitmap marks the cell whose position equals the stored moving-item
            // position.
            grid_info.setImageViewBitmap(R.id.port_grid_app_icon, getBitmap_MoveIcon(sIcondrawble));
            grid_info.setTextViewText(R.id.port_grid_app_title,sTitleString);
            grid_info.setImageViewBitmap(R.id.land_grid_app_icon, getBitmap_MoveIcon(sIcondrawble));
            grid_info.setTextViewText(R.id.land_grid_app_title,sTitleString);

        } else {//favorite application
            grid_info.setImageViewBitmap(R.id.port_grid_app_icon, getBitmap(sIcondrawble));
            grid_info.setTextViewText(R.id.port_grid_app_title,sTitleString);
            grid_info.setImageViewBitmap(R.id.land_grid_app_icon, getBitmap(sIcondrawble));
            grid_info.setTextViewText(R.id.land_grid_app_title,sTitleString);

        }
        // total_badge_count is above zero whenever sHasBadge is set, so createBadgeDrawable
        // returns a drawable here and not null.
        if (sHasBadge == true) {
            grid_info.setImageViewBitmap(R.id.port_showbadge, getBitmap_showBadge(createBadgeDrawable(total_badge_count)));
            grid_info.setViewVisibility(R.id.port_showbadge, View.VISIBLE);
            grid_info.setImageViewBitmap(R.id.land_showbadge, getBitmap_showBadge(createBadgeDrawable(total_badge_count)));
            grid_info.setViewVisibility(R.id.land_showbadge, View.VISIBLE);

        } else {
            grid_info.setViewVisibility(R.id.port_showbadge, View.GONE);
            grid_info.setViewVisibility(R.id.land_showbadge, View.GONE);

        }
        // Runs after the badge block so that in edit mode the delete button replaces the badge on
        // filled slots.
        if ( FavoriteSettingManager.getEditFlag(mContext, mAppWidgetId, false)&& sPackageName != null) {
            grid_info.setViewVisibility(R.id.port_showbadge, View.GONE);
            grid_info.setViewVisibility(R.id.port_delete_button, View.VISIBLE);
            grid_info.setViewVisibility(R.id.land_showbadge, View.GONE);
            grid_info.setViewVisibility(R.id.land_delete_button, View.VISIBLE);

        } else {
            grid_info.setViewVisibility(R.id.port_delete_button, View.GONE);
            grid_info.setViewVisibility(R.id.land_delete_button, View.GONE);

        }

        int col_num = mContext.getResources().getInteger(R.integer.grid_column_num);
        // Hides the divider after the last column and after POSITION_END. For example, with four
        // columns, position 5 gives 5 % 4 = 1, not 3, so its divider shows unless 5 is
        // POSITION_END, while position 7 gives 3 and hides it.
        if(!((position_check % col_num) == (col_num -1)) && position_check != (POSITION_END)) {
            grid_info.setViewVisibility(R.id.port_widget_divide, View.VISIBLE);
            grid_info.setViewVisibility(R.id.land_widget_divide, View.VISIBLE);
        } else {
            grid_info.setViewVisibility(R.id.port_widget_divide, View.GONE);
            grid_info.setViewVisibility(R.id.land_widget_divide, View.GONE);
        }
        // An empty slot outside move-edit mode sends ITEM_ADD; every other case sends ITEM_VIEW
        // with the names, which are null for an empty slot in move-edit mode. Fill-in intents act
        // only when merged with a pending-intent template on the collection view.
        if (sPackageName == null && !FavoriteSettingManager.getMoveEditFlag(mContext, mAppWidgetId, false)) {
            final Intent add_fillInIntent = new Intent(mContext, FavoriteWidgetProvider.class);
            final Bundle addExtras = new Bundle();
            addExtras.putInt("position", position);
            addExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            addExtras.putString("ACTION_MODE", "ITEM_ADD");
            add_fillInIntent.putExtras(addExtras);
            grid_info.setOnClickFillInIntent(R.id.port_grid_data_layout, add_fillInIntent);
            grid_info.setOnClickFillInIntent(R.id.land_grid_data_layout, add_fillInIntent);

        } else {
            final Intent start_fillInIntent = new Intent(mContext, FavoriteWidgetProvider.class);
            final Bundle startExtras = new Bundle();
            startExtras.putInt("position", position);
            startExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            startExtras.putString("ACTION_MODE", "ITEM_VIEW");
            startExtras.putString("packagename", sPackageName);
            startExtras.putString("classname", sClassName);
            start_fillInIntent.putExtras(startExtras);
            grid_info.setOnClickFillInIntent(R.id.port_grid_data_layout, start_fillInIntent);
            grid_info.setOnClickFillInIntent(R.id.land_grid_data_layout, start_fillInIntent);

        }
        // The DELETE intent is attached only to the delete buttons, and only when they are shown.
        if ( FavoriteSettingManager.getEditFlag(mContext, mAppWidgetId, false)&& sPackageName != null) {
            final Intent remove_fillInIntent = new Intent(mContext, FavoriteWidgetProvider.class);
            final Bundle removeExtras = new Bundle();
            removeExtras.putInt("position", position);
            removeExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            removeExtras.putString("ACTION_MODE", "DELETE");
            remove_fillInIntent.putExtras(removeExtras);
            grid_info.setOnClickFillInIntent(R.id.port_delete_button, remove_fillInIntent);
            grid_info.setOnClickFillInIntent(R.id.land_delete_button, remove_fillInIntent);

        }
        try {
            // Each cell pauses the calling thread for 30 ms before it is returned.
            Thread.sleep(30);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        return grid_info;
    }

    /**
     * Renders the drawable into a square of icon_size pixels; alpha is set to 255 so the icon is
     * opaque whatever alpha the drawable carried.
     */
    public Bitmap getBitmap(Drawable d) {
        final Bitmap bitmap = Bitmap.createBitmap(
                mContext.getResources().getInteger(R.integer.icon_size), 
                mContext.getResources().getInteger(R.integer.icon_size), 
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, mContext.getResources().getInteger(R.integer.icon_size), mContext.getResources().getInteger(R.integer.icon_size));
        d.setAlpha(255);
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Renders the badge at its drawable's minimum width and height; createBitmap throws if either
     * is zero.
     */
    public Bitmap getBitmap_showBadge(Drawable d) {
        final Bitmap bitmap = Bitmap.createBitmap(d.getMinimumWidth(),d.getMinimumHeight(),Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the icon semi-transparent to mark the item being moved.
     */
    public Bitmap getBitmap_MoveIcon(Drawable d) {
        final Bitmap bitmap = Bitmap.createBitmap(
                mContext.getResources().getInteger(R.integer.icon_size), 
                mContext.getResources().getInteger(R.integer.icon_size), 
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, mContext.getResources().getInteger(R.integer.icon_size), mContext.getResources().getInteger(R.integer.icon_size));
        // An alpha of 50 out of 255 draws the icon at about one-fifth opacity.
        d.setAlpha(50);
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Sizes a badge around the count text. The content area is at least the badge image's
     * intrinsic size minus padding and grows with the text. For example, with 4 px padding on each
     * side and a 30 px wide image, the default content width is 22; a text 8 px wide plus 10
     * padding gives 18, which is raised to 22, so the badge stays 30 px wide.
     */
    public Drawable createBadgeDrawable(int count) {
        // Zero means no badge; getViewAt only calls this with positive counts.
        if (count == 0) {
            return null;
        }

        // Counts of three digits or more use the smaller font so the text fits.
        if (count >= 100) {
            mPaint.setTextSize(sFontSizeSmall);
        } else {
            mPaint.setTextSize(sFontSizeDefault);
        }

        // getPadding writes into the shared rect, so its values are copied to locals before the
        // rect is reused for the text bounds.
        sBadgeDrawable.getPadding(mBoundsRect);
        int paddingLeft = mBoundsRect.left;
        int paddingTop = mBoundsRect.top;
        int paddingWidth = paddingLeft + mBoundsRect.right;
        int paddingHeight = paddingTop + mBoundsRect.bottom;

        int defaultContentsWidth = sBadgeDrawable.getIntrinsicWidth() - paddingWidth;
        int defaultContentsHeight = sBadgeDrawable.getIntrinsicHeight() - paddingHeight;

        String badgeString = Integer.toString(count);
        Rect bounds = mBoundsRect;
        mPaint.getTextBounds(badgeString, 0, badgeString.length(), bounds);

        // leave a little room so the original drawable is actually visible
        int textPadding = 10;
        int contentsWidth = bounds.width() + textPadding;
        int contentsHeight = bounds.height();

        if (contentsWidth < defaultContentsWidth) {
            contentsWidth = defaultContentsWidth;
        }

        // Centers short text vertically. For example, a default height of 20 and a text height of
        // 12 move the text down by (20 - 12) / 2 = 4.
        if (contentsHeight < defaultContentsHeight) {
            // move down by this amount
            paddingTop += (defaultContentsHeight - contentsHeight) / 2;
            contentsHeight = defaultContentsHeight;
        }

        // add in the padding after
        int badgeWidth = contentsWidth + paddingWidth;
        int badgeHeight = contentsHeight + paddingHeight;

        // create bitmap for the drawable
        Bitmap b = Bitmap.createBitmap(badgeWidth, badgeHeight,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // draw the badge image
        sBadgeDrawable.setBounds(0, 0, badgeWidth, badgeHeight);
        sBadgeDrawable.draw(c);

        // The paint is center-aligned, so x is the middle of the content area; text bounds are
        // measured from the baseline with a negative top, so y = paddingTop - bounds.top puts the
        // text's top at paddingTop, for example 8 - (-12) = 20.
        c.drawText(badgeString, contentsWidth / 2 + paddingLeft, paddingTop - bounds.top, mPaint);

        return new FastBitmapDrawable(b);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Saves the orientation, resets the end-position flag and broadcasts an edit-mode check
        // for this widget; returning null lets the host use its default loading view.
        orientation = mContext.getResources().getConfiguration().orientation;
        FavoriteSettingManager.EndPosition = false;
        Intent i = new Intent("android.action.EDITMODECHECK");
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        i.putExtra("ACTION_MODE", "EDITCHECK");
        mContext.sendBroadcast(i);
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Nothing is cached between refreshes; getViewAt re-reads the database and badge provider for
     * every cell.
     */
    @Override
    public void onDataSetChanged() {
    }

    /**
     * Reads the default favorite apps from the CSC file if present,
     * otherwise from the bundled xml resource.
     */
    public void loadAppInfoDefaults() {
        // The system file is used only when it exists and is not empty; otherwise the bundled XML
        // resource is parsed.
        FileReader defaultAppInfoFR = null;
        final File sDefaultCSC_App_info = new File("/system/csc/default_favorite_app_info.xml");
        try {
            Log.d("FavoriteWidgetService", "loadAppInfoDefaults.");
            if (sDefaultCSC_App_info.exists() && sDefaultCSC_App_info.length() > 0) {
                defaultAppInfoFR = new FileReader("/system/csc/default_favorite_app_info.xml");
            }
            XmlPullParser parser = null;
            if (defaultAppInfoFR != null) {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                parser.setInput(defaultAppInfoFR);
                parser.getEventType();
            } else { // get default app info.xml in res dir 
                parser = mContext.getResources().getXml(R.xml.default_favorite_app_info);
            }

            // The loop ends at the end tag that closes the starting depth, at the end of the
            // document, or once MAX_FAVORITE_NUMBER entries are stored.
            final int depth = parser.getDepth();
            int type = 0;
            int favorites_index = 0;
            while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) && favorites_index < MAX_FAVORITE_NUMBER && type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                Log.d("FavoriteWidgetService", "loadApplicationsContainer. Process tag: " + name);
                // Only appInfo start tags are read; every other start tag, including any enclosing
                // element, is only logged.
                if ("appInfo".equals(name)) {
                    final PackageManager pm = mContext.getPackageManager();
                    String packageName = parser.getAttributeValue(null, "packageName");
                    String className = parser.getAttributeValue(null, "className");
                    try {
                        // Entries for packages that are not installed are skipped without taking
                        // an index, so later entries move up: with A installed, B missing and C
                        // installed, appinfo[0] is A and appinfo[1] is C.
                        pm.getApplicationInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d("FavoriteWidgetService", "NameNotFoundException : " + e);
                        packageName = null;
                        className = null;
                    }
                    if (packageName != null && packageName.length() > 0) {
                        appinfo[favorites_index][0] = packageName;
                        appinfo[favorites_index][1] = className;
                        favorites_index ++;
                    }
                } else {
                    Log.e("FavoriteWidgetService","Invalid tag <" + name + "> detected while parsing favorites at line " + parser.getLineNumber());
                }
            }
        } catch (final XmlPullParserException e) {
            // A parse or read failure ends the loop early; entries stored before it are kept.
            Log.e("FavoriteWidgetService", "Got exception parsing applications.", e);
        } catch (final IOException e) {
            Log.e("FavoriteWidgetService", "Got exception parsing applications.", e);
        } catch (final Resources.NotFoundException e) {
            Log.e("FavoriteWidgetService", "Got exception parsing applications.", e);
        } finally {
            // Closes the file reader only when the system file was used; a close failure is
            // ignored.
            if (defaultAppInfoFR != null) {
                try {
                    defaultAppInfoFR.close();
                } catch (final Exception e) {
                } // do nothing
            }
        }
    }

    /**
     * Fills the DB with the default favorites if this widget has no rows yet.
     */
    public void updateFavoriteDB(int appWidgetId) {
        // Uses its own controller and closes it at the end, so onCreate has to open another.
        mDbControll = new FavoriteAppDBControll(mContext);
        final Cursor favoritecursor = mDbControll.idQuery("widget_id = " + appWidgetId);
        // One ContentValues is reused; each pass overwrites the same four keys before inserting.
        final ContentValues initialValues = new ContentValues();
        // Fills sData on every construction, though its entries are only inserted when the widget
        // has no rows.
        FavoriteDataProvider();
        // Seeds one row per slot, with position i, only when the widget has no rows at all; slots
        // without a default get null names and show as add cells.
        if (favoritecursor != null && favoritecursor.getCount() == 0) {
            for (int i = 0; i < sData.size(); i++) {
                FavoriteDataPoint data = sData.get(i);
                initialValues.put("packagename", data.packageName);
                initialValues.put("classname", data.className);
                initialValues.put("position", i);
                initialValues.put("widget_id", appWidgetId);
                mDbControll.insert(initialValues);
            }
        }
        if (favoritecursor != null) {
            favoritecursor.close();
        }
        mDbControll.close();
    }

    public void FavoriteDataProvider() {
        // Appends one entry per slot, including null entries for unfilled rows, so the list grows
        // by MAX_FAVORITE_NUMBER on each call.
        for (int i = 0; i < MAX_FAVORITE_NUMBER; i++) {
            sData.add(new FavoriteDataPoint(appinfo[i][0], appinfo[i][1]));
        }
    }

    /**
     * Returns null when the activity declares no icon resource, so getViewAt falls back to
     * loadIcon. Otherwise it tries getCSCPackageItemIcon first and then loads the icon resource
     * from the app's own resources at a chosen density.
     */
    public Drawable getIcon(PackageManager pm, ResolveInfo resolveInfo) {
        if (resolveInfo == null) return null;
        Drawable d = null;
        final int iconResourceId = resolveInfo.activityInfo.getIconResource();
        if (iconResourceId == 0) {
            return d;
        }
        ComponentInfo ci;
        Resources appresources = null;

        if (resolveInfo.activityInfo == null) {
            ci = resolveInfo.serviceInfo;
        } else {
            ci = resolveInfo.activityInfo;
        }

        try {
            appresources = pm.getResourcesForApplication(ci.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            appresources = null;
        }
        if (appresources != null) {
            // Prefer the CSC icon; getCSCPackageItemIcon returns null if there is none
            try {
                if (ci.icon == 0) // If there is no icon for the activity, get it's application's icon
                {
                    // With no activity icon, the package name is passed; otherwise the component
                    // name is passed.
                    d = pm.getCSCPackageItemIcon(ci.packageName);
                } else {
                    d = pm.getCSCPackageItemIcon(ci.name);
                }
            } catch (NoSuchMethodError e) {
                // When the method is absent at runtime, the error is caught and the density path
                // below is used.
                d = null;
                Log.e("FavoriteWidgetService", "Cound not call getCSCPackageItemIcon. This should only happen when running on a device without CSC related features");
            }
            if(d == null){
                try {
                    ActivityManager activity = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

                    int iconDPI = activity.getLauncherLargeIconDensity();
                    int getDPI = mContext.getResources().getInteger(R.integer.getIconDpi);

                    // A getIconDpi value of zero means use the launcher's large-icon density; any
                    // other value is used as a fixed density.
                    if (getDPI == 0) {
                       d = appresources.getDrawableForDensity(iconResourceId, iconDPI);
                    } else {
                        d = appresources.getDrawableForDensity(iconResourceId, getDPI);
                    }
                } catch (Resources.NotFoundException e) {
                    // A missing resource leaves the result null, so the caller uses its fallback.
                    d = null;
                }
            }
        }
        return d;
    }

    /**
     * Builds a MAIN/LAUNCHER intent aimed at the exact component; a null result makes getViewAt
     * treat the slot as removed and blank its row.
     */
    private ResolveInfo findActivity(final PackageManager packageManager, String packageName, String className) {
        final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClassName(packageName, className);
        return packageManager.resolveActivity(launchIntent, 0);
    }
}
