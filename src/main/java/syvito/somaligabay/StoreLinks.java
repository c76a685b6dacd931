/*
 * Builds store-specific links from a Play sub-link such as details?id=x or developer?id=x, with
 * queryId supplying the id for both builders. It also opens a link with an ACTION_VIEW intent,
 * falling back to a web link and then to a toast. Both store checks report false.
 */
package syvito.somaligabay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Which app store this build is for, and how its links are opened.
 */
public final class StoreLinks {

    private StoreLinks() {
    }

    /** This is the Google Play build. */
    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isSamsungStore() {
        return false;
    }

    /**
     * The Amazon link id for a Play sub-link: "android?p=" + package for details?id=,
     * "android?s=" + name for developer?id= or dev?id=, "" for anything else.
     */
    public static String extractId(String link) {
        // Example: details?id=a.b&hl=en gives the id a.b and so android?p=a.b. A link with no id=
        // or an empty id gives "" before the prefix is even looked at.
        String id = queryId(link);
        if (id.length() == 0) {
            return "";
        }
        if (link.startsWith("details?")) {
            return "android?p=" + id;
        }
        if (link.startsWith("developer?") || link.startsWith("dev?")) {
            return "android?s=" + id;
        }
        return "";
    }

    /** The Samsung app link for details?id=, else null. */
    public static String resolveLink(Context context, String link) {
        if (link.startsWith("details?")) {
            String id = queryId(link);
            if (id.length() > 0) {
                return "samsungapps://ProductDetail/" + id;
            }
        }
        return null;
    }

    /** Opens uri, else webUri, else shows a short message. */
    public static void openStore(Context context, String uri, String webUri) {
        if (!open(context, uri) && !open(context, webUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A non-Activity context has no task to start the activity in, so NEW_TASK is required
        // there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static String queryId(String link) {
        // The id runs from just after the first id= to the next & or the end of the link.
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        start += 3;
        int end = link.indexOf('&', start);
        return end < 0 ? link.substring(start) : link.substring(start, end);
    }
}
