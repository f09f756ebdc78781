/*
 * Holds the apps found with junk as AppInfo rows and binds each row to an icon, label, size and
 * check box. A select-all flag sets the state of incoming rows and flips every current row. Each
 * change either replaces the list or walks it, then posts notifyDataSetChanged to the activity's
 * UI thread. Totals and the selected set are computed on demand by walking the rows, so they
 * always follow the rows' own selected flags, which the check boxes toggle directly.
 */
package com.privenex.freejunkcleaner.main;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privenex.freejunkcleaner.R;
import com.privenex.freejunkcleaner.events.AppSelectionChanged;
import com.privenex.freejunkcleaner.model.AppInfo;
import com.privenex.taflib.helpers.PackageHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard's rows of apps with junk. Data and selection may change on a background thread; the list
 * is told on the main thread.
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder>
{
    private final Activity mActivity;
    /**
     * Each change replaces the whole list and never edits it in place, so a reader on another
     * thread sees either the whole old list or the whole new one.
     */
    private volatile List<AppInfo> mData = new ArrayList<>();
    /**
     * Kept after the rows are gone, so the next setData still follows the last choice.
     */
    private volatile boolean mSelectAll;

    public AppsAdapter(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * In select-all mode every new row is selected.
     */
    public synchronized void setData(List<AppInfo> data)
    {
        for (AppInfo appInfo : data)
        {
            // Writes into the caller's AppInfo objects, so the caller sees the new selected flags
            // too.
            appInfo.setSelected(mSelectAll);
        }
        // A copy, so later changes to the caller's list do not reach the rows.
        mData = new ArrayList<>(data);
        notifyChanged();
    }

    public synchronized void clearData()
    {
        mData = new ArrayList<>();
        notifyChanged();
    }

    public synchronized void selectAll()
    {
        setSelectAll(true);
    }

    public synchronized void deselectAll()
    {
        setSelectAll(false);
    }

    /**
     * Its only callers are selectAll and deselectAll, so it always runs under their lock.
     */
    private void setSelectAll(boolean selectAll)
    {
        mSelectAll = selectAll;
        for (AppInfo appInfo : mData)
        {
            appInfo.setSelected(selectAll);
        }
        notifyChanged();
    }

    public boolean getSelectAll()
    {
        return mSelectAll;
    }

    /**
     * Returns a fresh list on each call; with no rows it is empty.
     */
    public List<AppInfo> getSelectedApps()
    {
        List<AppInfo> selected = new ArrayList<>();
        for (AppInfo appInfo : mData)
        {
            if (appInfo.isSelected())
            {
                selected.add(appInfo);
            }
        }
        return selected;
    }

    public int getSelectedAppsCount()
    {
        return getSelectedApps().size();
    }

    /**
     * For example, selected rows of 5,000,000 and 6,000,000 bytes give 11,000,000.
     */
    public long getSelectedAppsSize()
    {
        long size = 0;
        for (AppInfo appInfo : getSelectedApps())
        {
            size += appInfo.getSize();
        }
        return size;
    }

    public long getTotalSize()
    {
        long size = 0;
        for (AppInfo appInfo : mData)
        {
            size += appInfo.getSize();
        }
        return size;
    }

    @Override
    public int getItemCount()
    {
        return mData.size();
    }

    /**
     * The data methods may run off the main thread, but the RecyclerView must be told on it.
     */
    private void notifyChanged()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final AppInfo appInfo = mData.get(position);
        // The icon is looked up by package name each time a row is bound.
        holder.icon.setImageDrawable(PackageHelper.getAppIcon(mActivity, appInfo.getPackageName()));
        holder.name.setText(appInfo.getLabel());
        holder.size.setText(Formatter.formatFileSize(mActivity, appInfo.getSize()));
        holder.check.setChecked(appInfo.isSelected());
        // The click changes only the model: the check box already shows its new state, and
        // receivers of the event recompute the totals. A new listener on each bind ties the box to
        // the row it shows now.
        holder.check.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                appInfo.setSelected(!appInfo.isSelected());
                EventBus.getDefault().post(new AppSelectionChanged());
            }
        });
    }

    /**
     * Caches the four child views of one row so that binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView icon;
        final TextView name;
        final TextView size;
        final CheckBox check;

        ViewHolder(View view)
        {
            super(view);
            icon = view.findViewById(R.id.app_icon);
            name = view.findViewById(R.id.app_name);
            size = view.findViewById(R.id.app_size);
            check = view.findViewById(R.id.app_check);
        }
    }
}
