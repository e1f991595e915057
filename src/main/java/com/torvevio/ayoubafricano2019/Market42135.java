/*
 * Opens the store page named by a string resource, picking Amazon, an alternative store or Google
 * Play, and handing MarketHelper an app link plus a web fallback.
 */
package com.torvevio.ayoubafricano2019;

import android.content.Context;
import android.widget.Toast;

public class Market42135
{
	public void runIntent(Context context)
	{
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market42135_sublink);
		if(MarketHelper.isAmazonStore())
		{
			String packagename = MarketHelper.extractPackageName(sublink);
			if(packagename.length() > 0) {
				MarketHelper.openMarketLink(context, "amzn://apps/" + packagename, "http://www.amazon.com/gp/mas/dl/" + packagename);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else
		if(MarketHelper.isAlternativeStore())
		{
			String link = MarketHelper.getAlternativeStoreLink(context, sublink);
			// A null or empty link opens nothing, and unlike the Amazon branch shows no message.
			if((link != null) && !link.equals(""))
			{
				MarketHelper.openMarketLink(context, link, link);
			}
		}
		else
		{
			// Web fallback: "details?id=x" becomes play.google.com/store/apps/details?id=x; other
			// sublinks sit directly under /store/.
			MarketHelper.openMarketLink(
				context,
				"market://"+sublink,
				(sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink
			);
		}
	}
}
