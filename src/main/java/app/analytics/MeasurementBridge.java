/*
 * Forwards each call to the wrapped W0_2: logEvent passes its three arguments to t, and
 * setUserProperty passes its three to u with true appended.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.W0_2;

public class MeasurementBridge {
	private final W0_2 measurement;

	public MeasurementBridge(W0_2 measurement) {
		this.measurement = measurement;
	}

	public void logEvent(String name, String action, Bundle bundle) {
		this.measurement.t(name, action, bundle);
	}

	public void setUserProperty(String name, String action, Object object) {
		this.measurement.u(name, action, object, true);
	}
}
