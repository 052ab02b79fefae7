/*
 * Reports premium status by asking PackageManager whether an explicitly named activity in another
 * package resolves under the default category; one or more matches returns true.
 */
package com.meltetor.myclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PremiumChecker {

	public boolean isPremium(Context c) {
		PackageManager packageManager = c.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_MAIN);
		testIntent
				.setComponent(new ComponentName("com.meltetor.mykey", "com.meltetor.mykey.PremiumKey"));
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		} else
			return false;
	}

}
