/*
 * Drives two page-level progress bars by passing JavaScript strings to UI.execute: a bar along the
 * bottom for cloud content and a small centered bar for the loading screen. The show methods
 * inject scripts that define global variables, DOM elements and setter functions; the set and hide
 * methods call those globals, so the matching show must run first in the page. Loading-bar methods
 * do nothing unless Lepton.LOADING_PROGRESSBAR is set, and they hide the bar once the percent
 * reaches 100.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class InstartProgressbar
{

    static private String TAG = "Lepton";

    /**
     * Running loading percent used by the two-argument setLoading; showLoading resets it to 0.
     */
    static private float currentPercent = 0;

    /**
     * This script injects a bar at the bottom of the page. It retries every second until an
     * element with id 'body' exists, unless hide has run. XXX is replaced with the starting width.
     */
    static private String showJS =
      "var instartProgress;\r\n" +
      "var instartProgressHidden = false;\r\n" +
      "function instartProgressbar()\r\n" +
      "{\r\n" +
      "if ( instartProgressHidden ) return;\r\n" +
      "var instartProgressbarDiv = document.createElement('div');\r\n" +
      "instartProgressbarDiv.style.position = 'absolute';\r\n" +
      "instartProgressbarDiv.style.left = '25%';\r\n" +
      "instartProgressbarDiv.style.top = '99%';\r\n" +
      "instartProgressbarDiv.style.width = '50%';\r\n" +
      "instartProgressbarDiv.style.height = '1%';\r\n" +
      "instartProgressbarDiv.style.zIndex = '10000';\r\n" +
      "instartProgressbarDiv.style.opacity = '1.0';\r\n" +
      "instartProgressbarDiv.style.border = 'thin solid black';\r\n" +
      "instartProgressbarDiv.style.background = 'white';\r\n" +
      "instartProgressbarDiv.style.pointerEvents = 'none';\r\n" +
      "instartProgressbarDiv.style.visibility = 'visible';\r\n" +
      "instartProgressbarDiv.id = 'instartProgressbarDiv';\r\n" +

      "instartProgress = document.createElement('div');\r\n" +
      "instartProgress.style.position = 'absolute';\r\n" +
      "instartProgress.style.left = '0';\r\n" +
      "instartProgress.style.top = '0%';\r\n" +
      "instartProgress.style.width = 'XXX';\r\n" +
      "instartProgress.style.height = '100%';\r\n" +
      "instartProgress.style.opacity = '1.0';\r\n" +
      "instartProgress.style.background = '#404040';\r\n" +
      "instartProgress.style.pointerEvents = 'none';\r\n" +
      "instartProgress.style.visibility = 'visible';\r\n" +
      "instartProgress.id = 'instartProgress';\r\n" +
      "instartProgressbarDiv.appendChild(instartProgress);\r\n" +

      "if ( document.getElementById('body') )\r\n" +
      "document.getElementById('body').appendChild(instartProgressbarDiv);\r\n" +
      "else\r\n" +
      "setTimeout( instartProgressbar, 1000 );\r\n" +
      "}\r\n"+

      "function instartProgressbarSet(percent)\r\n" +
      "{\r\n" +
      "instartProgress.style.width = percent;\r\n" +
      "lepton.clientEvents.updateInProgress(true);\r\n" +
      "}\r\n" +

      "setTimeout( instartProgressbar, 200 );\r\n";


    /**
     * Unlike showJS, this creates the outer div when the script runs and appends it once after one
     * second, with no retry. The setter checks that loadingProgress is defined, so calls before
     * the timer fires are ignored.
     */
    static private String showLoadingJS =
            "var loadingProgress;\r\n" +
            "var loadingProgressHidden = false;\r\n" +
            "var loadingProgressbarDiv = document.createElement('div');\r\n" +
            "function loadingProgressbar()\r\n" +
            "{\r\n" +
            "if ( loadingProgressHidden ) return;\r\n" +
            "loadingProgressbarDiv.style.position = 'absolute';\r\n" +
            "loadingProgressbarDiv.style.left = '45%';\r\n" +
            "loadingProgressbarDiv.style.top = '50%';\r\n" +
            "loadingProgressbarDiv.style.width = '10%';\r\n" +
            "loadingProgressbarDiv.style.height = '1%';\r\n" +
            "loadingProgressbarDiv.style.zIndex = '10000';\r\n" +
            "loadingProgressbarDiv.style.opacity = '1.0';\r\n" +
            "loadingProgressbarDiv.style.border = 'thin solid black';\r\n" +
            "loadingProgressbarDiv.style.background = 'white';\r\n" +
            "loadingProgressbarDiv.style.pointerEvents = 'none';\r\n" +
            "loadingProgressbarDiv.style.visibility = 'visible';\r\n" +
            "loadingProgressbarDiv.id = 'loadingProgressbarDiv';\r\n" +

            "loadingProgress = document.createElement('div');\r\n" +
            "loadingProgress.style.position = 'absolute';\r\n" +
            "loadingProgress.style.left = '0';\r\n" +
            "loadingProgress.style.top = '0%';\r\n" +
            "loadingProgress.style.width = '0%';\r\n" +
            "loadingProgress.style.height = '100%';\r\n" +
            "loadingProgress.style.zIndex = '10000';\r\n" +
            "loadingProgress.style.opacity = '1.0';\r\n" +
            "loadingProgress.style.background = '#404040';\r\n" +
            "loadingProgress.style.pointerEvents = 'none';\r\n" +
            "loadingProgress.style.visibility = 'visible';\r\n" +
            "loadingProgress.id = 'loadingProgress';\r\n" +
            "loadingProgressbarDiv.appendChild(loadingProgress);\r\n" +

            "document.getElementById('body').appendChild(loadingProgressbarDiv);\r\n" +
            "}\r\n"+

            "function loadingProgressbarSet(percent)\r\n" +
            "{\r\n" +
            "if ( typeof loadingProgress != 'undefined' ) loadingProgress.style.width = percent;\r\n" +
            "}\r\n" +
            "setTimeout( loadingProgressbar, 1000 );\r\n";


    /** Show progressbar for cloud content */
    public static void show()
    {
        // The start width is ContentManagerQS.instartPercent truncated to an int, so 37.8 becomes
        // "37%".
        String js = showJS.replace("XXX", (int)ContentManagerQS.instartPercent + "%");
        UI.execute(js);
    }

    /** Hide progressbar for cloud content */
    public static void hide()
    {
        // Setting the hidden flag makes any pending retry return before it adds the bar, and the
        // bar is then removed from the 'body' element.
        UI.execute("instartProgressHidden = true; document.getElementById('body').removeChild(instartProgressbarDiv);");
    }

    /** Set completed percent of progressbar for cloud content */
    public static void set(float percent)
    {
        // The percent goes in as Java float text, so 42.5 becomes "42.5%" and 40 becomes "40.0%".
        UI.execute("instartProgressbarSet('" + percent + "%')");
    }

    /** Show progressbar for loading screen. Call hideLoading to hide it. */
    public static void showLoading()
    {
        if (!Lepton.LOADING_PROGRESSBAR)
            return;

        // Resets the running percent so each loading screen starts from zero.
        currentPercent = 0;

        UI.execute(showLoadingJS);
    }

    /** Hide progressbar for loading screen */
    public static void hideLoading()
    {
        if (!Lepton.LOADING_PROGRESSBAR)
            return;

        String s = "loadingProgressHidden = true; loadingProgressbarDiv.style.visibility = 'hidden'; document.getElementById('body').removeChild(loadingProgressbarDiv);";
        Log.d(TAG, s);

        UI.execute(s);
    }

    /** Set completed percent of progressbar for loading screen. */
    public static void setLoading(float percent)
    {
        if (!Lepton.LOADING_PROGRESSBAR)
            return;

        String s;
        s = "loadingProgressbarSet('" + percent + "%')";
        Log.d(TAG, s);
        UI.execute(s);

        // Reaching 100 or more hides the bar in the same call.
        if (percent >= 100)
            hideLoading();
    }

    /** Set completed percent of progressbar for loading screen. Scale by the number of elements */
    public static void setLoading(float count, float total)
    {
        if (!Lepton.LOADING_PROGRESSBAR)
            return;

        // Each step adds an equal share of what remains. With total 4 and count 1, 2, 3, 4, the
        // percent goes 25, 50, 75, 100, so it reaches 100 on the last element, up to float
        // rounding.
        currentPercent += (100 - currentPercent) / (total - (count - 1));

        String s;
        s = "loadingProgressbarSet('" + currentPercent + "%')";
        Log.d(TAG, s);
        UI.execute(s);

        // As in the one-argument form, the bar hides itself once the running percent reaches 100.
        if (currentPercent >= 100)
            hideLoading();
    }


}
