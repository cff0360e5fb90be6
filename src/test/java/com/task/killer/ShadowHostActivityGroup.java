package com.task.killer;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host setup: Robolectric's own ActivityGroup shadow answers getCurrentActivity() from a field
 * that nothing sets; this one lets the real LocalActivityManager answer, as on a phone.
 */
@Implements(ActivityGroup.class)
public class ShadowHostActivityGroup extends ShadowActivity {
}
