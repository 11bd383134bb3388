/*
 * Holds one launchable app's label, package name, icon and launch intent, and builds a tile view
 * that starts the app when tapped.
 */
package com.solretia.developertools.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretia.developertools.R;

public class AppDetail
{
    private CharSequence label;
    /**
     * getName and setName read and write this package name, not the display label.
     */
    private CharSequence packageName;
    private Drawable icon;
    private View appView;
    private Intent launchIntent;

    public AppDetail(CharSequence label, CharSequence packageName, Drawable icon, Intent launchIntent)
    {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.launchIntent = launchIntent;
    }

    public CharSequence getName()
    {
        return packageName;
    }

    public void setName(CharSequence name)
    {
        packageName = name;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public void setIcon(Drawable icon)
    {
        this.icon = icon;
    }

    public CharSequence getLabel()
    {
        return label;
    }

    public void setLabel(CharSequence label)
    {
        this.label = label;
    }

    public Intent getLaunchIntent() { return launchIntent; }

    public void setLaunchIntent(Intent launchIntent) { this.launchIntent = launchIntent; }

    public View getView(Context context)
    {
        // Inflated with no parent, so the caller must add the view to a container, and the layout
        // root's layout parameters are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.app_icon_view, null);
        ImageView image = (ImageView)view.findViewById(R.id.imageView);
        image.setImageDrawable(icon);
        TextView text = (TextView)view.findViewById(R.id.textView);
        text.setText(label);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click casts the context to Activity, so getView needs an activity context;
                // any other context type throws ClassCastException on tap.
                Activity targetActivity = (Activity)context;
                targetActivity.startActivity(launchIntent);
            }
        });

        return view;
    }

    @Override
    public String toString()
    {
        // Calls toString on the icon, so the icon must not be null here.
        return "Name: " + packageName + "\nLabel: " + label + " Icon: " + icon.toString();
    }
}
