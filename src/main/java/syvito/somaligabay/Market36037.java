/*
 * Reads a store link from a string resource and opens it in whichever store StoreLinks detects,
 * passing a web URL as the second argument. Each opened link is logged as a Market event.
 */
package syvito.somaligabay;

import android.content.Context;
import android.widget.Toast;

public class Market36037 {
    //Add <string name="Market36037_sublink">YOUR LINK</string> to your strings.xml
    public void runIntent (Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market36037_sublink);
        if (StoreLinks.isAmazonStore()) {
			String dealId = StoreLinks.extractId(link);
			// If no id can be extracted, a toast is shown and no store is opened.
			if(dealId.length() > 0) {
				String uri = "amzn://apps/" + dealId;
				String webUri = "http://www.amazon.com/gp/mas/dl/" + dealId;
				StoreLinks.openStore(context, uri, webUri);
				Analytics.logEvent("Market", uri, null);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreLinks.isSamsungStore()) {
        	link = StoreLinks.resolveLink(context, link);
			// If the resolved link is null or empty, nothing is opened and nothing is logged.
			if(link != null && !link.equals("")) {
				StoreLinks.openStore(context, link, link);
				Analytics.logEvent("Market", link, null);
			}
        }
		else {
			String uri = "market://" + link;
			String webUri = link;
			if (!link.startsWith("details?") && !link.startsWith("developer?"))
			{
				if (link.startsWith("dev?"))
				{
					webUri = "https://play.google.com/store/apps/" + link;
				}
				else
				{
					webUri = "http://play.google.com/store/" + link;
				}
			}
			else
			{
				webUri = "http://play.google.com/store/apps/" + link;
			}
			StoreLinks.openStore(context, uri, webUri);
			Analytics.logEvent("Market", uri, null);
		}
    }
}
