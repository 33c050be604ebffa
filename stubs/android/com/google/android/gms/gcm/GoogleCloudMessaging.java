// Stand-in for Google's GCM client (com.google.android.gms:play-services-gcm), which no registry here serves:
// just the members that GcmManager calls. The registration id is made from the sender id and the app's package.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || Arrays.asList(senderIds).contains("")) {
			throw new IOException("INVALID_SENDER");
		}
		return UUID.nameUUIDFromBytes((String.join(",", senderIds) + "/" + packageName).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
