// Stand-in for AQuery's AQuery: finds views by id in an activity or a view, plus toast and
// activity-start shortcuts.
package com.aquery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.aquery.query.QueryView;

public class AQuery {

    private final Context context;
    private final Activity activity;
    private final View root;

    public AQuery(Activity activity) {
        this.context = activity;
        this.activity = activity;
        this.root = null;
    }

    public AQuery(View root) {
        this.context = root.getContext();
        this.activity = null;
        this.root = root;
    }

    /**
     * The view with that id, wrapped. An id that is not there gives a query whose calls do nothing.
     */
    public QueryView id(int id) {
        View view = root != null ? root.findViewById(id) : activity.findViewById(id);
        return new QueryView(context).setView(view);
    }

    public void toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void open(Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
