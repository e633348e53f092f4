/*
 * Gets a one-shot device location through Google Play services' fused location API and turns it
 * into a small JSON object. requestLocation clears the stored fix, replaces and connects the
 * shared client, and once connected asks for a single update. The shared listener stores that fix
 * in currentLocation and unregisters itself. buildLocationJson reads this static state later,
 * falling back first to the client's last known location and then to an earlier fix under thirty
 * minutes old. Both methods need coarse or fine location permission; without it requestLocation
 * does nothing and buildLocationJson returns an empty object.
 */
package velverix.analytics.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

import velverix.context.utils.DeviceUtils;

class LocationHelper {

    /**
     * Fix for the current request: cleared at the start of each requestLocation, then filled by
     * the listener or by getLastLocation in buildLocationJson.
     */
    private static Location currentLocation = null;
    /**
     * Last fix that buildLocationJson reported, kept as the fallback when currentLocation is still
     * null.
     */
    private static Location cachedLocation = null;

    /**
     * One client shared by all calls; each requestLocation disconnects the previous one before
     * replacing it.
     */
    private static GoogleApiClient apiClient = null;
    /**
     * One listener instance, so the object registered in onConnected is the same one that
     * removeLocationUpdates can unregister.
     */
    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;

            try {
                // Unregisters after the first fix, so at most one fix is stored per request;
                // errors from the client here are ignored.
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        apiClient,
                        locationListener);
            } catch (IllegalStateException ex) {

            } catch (Exception ex) {

            }
        }
    };

    static void requestLocation(Context context){

        try {

            // Cleared first so that an earlier request's fix is not reported as current while the
            // new one is pending; buildLocationJson then uses getLastLocation or the cache
            // instead.
            currentLocation = null;

            if (DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                try {
                    if (apiClient != null) {
                        apiClient.disconnect();
                    }
                    apiClient = new GoogleApiClient.Builder(context)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void onConnected(@Nullable Bundle bundle) {

                                    // An interval of 1 ms with a limit of one update asks for a
                                    // single fix as soon as one is available, at balanced power
                                    // accuracy.
                                    LocationRequest locationRequest = new LocationRequest();
                                    locationRequest.setInterval(1);
                                    locationRequest.setFastestInterval(1);
                                    locationRequest.setNumUpdates(1);
                                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                    try {
                                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                                apiClient,
                                                locationRequest,
                                                locationListener);
                                    } catch (IllegalStateException ex) {

                                    } catch (Exception ex) {

                                    }

                                }

                                @Override
                                public void onConnectionSuspended(int i) {

                                }
                            })
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                                }
                            })
                            .addApi(LocationServices.API)
                            .build();
                    // connect is asynchronous; the update request is only made later, in
                    // onConnected.
                    apiClient.connect();
                } catch (IllegalStateException ex) {

                } catch (Exception ex) {

                }

            }
        } catch (Exception ex) {

        }
    }

    @SuppressLint("MissingPermission")
    static JSONObject buildLocationJson(Context context) {
        JSONObject jsonObject = new JSONObject();

        try {

            if (DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                try {
                    // Only queried when the listener has not delivered a fix yet and the client
                    // has finished connecting.
                    if (currentLocation == null && apiClient != null && apiClient.isConnected()) {
                        currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    }
                }catch (IllegalStateException ex){

                }catch (Exception ex){

                }

                if (currentLocation != null) {
                    jsonObject.put("Lat", currentLocation.getLatitude());
                    jsonObject.put("Lng", currentLocation.getLongitude());
                    jsonObject.put("Alt", currentLocation.getAltitude());
                    jsonObject.put("Spd", currentLocation.getSpeed());

                    // Kept so a later call can still report this fix after currentLocation is
                    // cleared.
                    cachedLocation = currentLocation;
                } else if (cachedLocation != null) {
                    // reuse the cached location if it is less than 30 mins old
                    if (System.currentTimeMillis() - cachedLocation.getTime() < (1000 * 60 * 30)) {
                        // The limit is 1000 * 60 * 30 = 1,800,000 ms against the fix's own time; a
                        // fix taken 29 minutes ago is reported, while one taken 31 minutes ago
                        // leaves the object empty.
                        jsonObject.put("Lat", cachedLocation.getLatitude());
                        jsonObject.put("Lng", cachedLocation.getLongitude());
                        jsonObject.put("Alt", cachedLocation.getAltitude());
                        jsonObject.put("Spd", cachedLocation.getSpeed());
                    }
                }
            }
        } catch (Exception e) {

        }
        // Holds Lat, Lng, Alt and Spd, or nothing when permission is missing, no fix exists, the
        // cached fix is too old, or an exception occurred.
        return jsonObject;
    }
}
