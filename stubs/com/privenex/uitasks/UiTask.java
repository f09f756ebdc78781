// Stand-in for UiTask of com.privenex.uitasks, the maker's UI automation library (not served): one app's task
// that opens a screen of another app and acts on its accessibility nodes.
package com.privenex.uitasks;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class UiTask
{
    protected final String mPackageName;

    public UiTask(String packageName)
    {
        mPackageName = packageName;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    /**
     * Opens the task's first screen.
     */
    protected abstract void start(Context context);

    /**
     * Acts on the node of the screen shown now. Returns true once the task is done.
     */
    protected abstract boolean onAccessibilityEvent(AccessibilityNodeInfo node);

    /**
     * Clicks the first enabled node, or its clickable parent, whose text contains the given text.
     */
    protected static boolean clickText(AccessibilityNodeInfo node, String text)
    {
        if (node == null)
        {
            return false;
        }
        CharSequence nodeText = node.getText();
        if (nodeText != null && nodeText.toString().toLowerCase().contains(text.toLowerCase()))
        {
            AccessibilityNodeInfo target = node;
            while (target != null && !target.isClickable())
            {
                target = target.getParent();
            }
            if (target != null && target.isEnabled())
            {
                return target.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++)
        {
            if (clickText(node.getChild(i), text))
            {
                return true;
            }
        }
        return false;
    }
}
