/*
 * Returns false for any context and intent without reading either. The class is matched by name,
 * with isInAndroidSdk false, because it is not part of the public SDK stubs.
 */
package com.task.killer;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setup: at SDK 35 Robolectric's ActivityThread asks this class about every embedded
 * activity and reaches a null system context; on a phone the answer for this app is false.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
