package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistent SDK settings and state. Getters return an empty Option when a value was never stored.
 */
public interface Preferences {

    /**
     * Clears runtime state; resetSettings clears configuration. The two are separate.
     */
    void clearState();

    void resetSettings();

    Option<String> getPushToken();

    void setPushToken(String token);

    Option<String> getLocale();

    void setLocale(String locale);

    void setState(GeoLocation state);

    Option<GeoLocation> getState();

    Option<Boolean> isPushEnabled();

    /**
     * Takes an Option so a stored value can be cleared back to unset.
     */
    void setPushEnabled(Option<Boolean> enabled);

    Option<Boolean> isInstallSent();

    void setInstallSent(boolean installSent);

    Option<String> getApiKey();

    void setApiKey(String apikey);

    /**
     * Separate from setLocation, which stores its own location slot.
     */
    void setCurrentLocation(GeoLocationWithAccuracy location);

    Option<GeoLocationWithAccuracy> getCurrentLocation();

    Option<Boolean> isActive();

    void setActive(Boolean active);

    /**
     * Read this before setFirstLaunch or markFirstRun overwrite it.
     */
    Option<Boolean> isFirstLaunch();

    void setRegistered(boolean registered);

    void setCreatedDate(Date createdDate);

    void setUpdatedDate(Date updatedDate);

    Option<Date> getCreatedDate();

    Option<Date> getUpdatedDate();

    void setFirstLaunch(boolean isFirstLaunch);

    void setSessionName(String sessionName);

    Option<String> getCountry();

    void setCountry(String country);

    Option<String> getCity();

    void setCity(String city);

    Option<String> getAddress();

    void setAddress(String address);

    Option<String> getEmail();

    /**
     * Separate from setEmail; the two methods write their values independently.
     */
    void setEmailValue(String mail);

    Option<String> getPhone();

    /**
     * Separate from setPhone; the two methods write their values independently.
     */
    void setPhoneValue(String phone);

    Option<String> getName();

    void setName(String name);

    Option<String> getCurrency();

    void setCurrency(String currency);

    Option<Boolean> isMonitoring();

    void setMonitoring(boolean monitoring);

    Option<Boolean> isSilent();

    void setSilent(boolean silent);

    Option<List<String>> getTagList();

    Option<Boolean> isBeaconEnabled();

    void setBeaconEnabled(boolean beacon);

    void markFirstRun();

    Option<Boolean> isFirstRun();

    Option<Integer> getRequestCount();

    void setRequestCount(int requestCount);

    Option<Integer> getErrorCount();

    void setErrorCount(int errorCount);

    void setEmail(String email);

    void setPhone(String phone);

    Option<String> getTimeZone();

    void setTimeZone(String timeZone);

    void setFirstSeenTime(long time);

    Option<Long> getFirstSeenTime();

    void setStartTime(long time);

    Option<Long> getStartTime();

    Option<Long> getSyncTime();

    void setSyncTime(long time);

    /**
     * Extra key/value data sent with requests; returns a map rather than an Option.
     */
    Map<String, String> getExtras();

    /**
     * Keeps one date per region type.
     */
    void setEventDate(RegionType eventType, Date date);

    Option<Date> getEventDate(RegionType type);

    Option<String> getSecret();

    void setSecret(String secret);

    Option<Integer> getVersion();

    void setVersion(int version);

    /**
     * Empty Option clears the limit; getRetryLimit is read separately.
     */
    void setMaxRetries(Option<Integer> maxRetries);

    Option<Integer> getMaxRadius();

    Option<Boolean> isLocationEnabled();

    void setLocationEnabled(boolean locationEnabled);

    Option<Boolean> isLocationCapable();

    void setLocationCapable(boolean locationCapable);

    Option<Boolean> isNotificationsEnabled();

    void setNotificationsEnabled(boolean notificationsEnabled);

    Option<Boolean> isDebugEnabled();

    void setDebugEnabled(boolean debugEnabled);

    /**
     * Replaces the stored tag list; clearTags removes it.
     */
    void setTagList(List<String> tagListJavaFromJSONArray);

    Option<Integer> getBatchSize();

    void setBatchSize(int batchSize);

    Set<String> getGroups();

    /**
     * setGroups and setGroupList both take a group set and are kept as separate methods.
     */
    void setGroups(Set<String> groups);

    void setGroupList(Set<String> groups);

    /**
     * Clears stored geofences only; region and tags have their own clear methods.
     */
    void clearGeofences();

    void setLocation(GeoLocationWithAccuracy location);

    Option<GeoLocationWithAccuracy> getLocation();

    void setRegion(String region);

    Option<String> getRegion();

    void clearRegion();

    void clearTags();

    void clearToken();

    Option<String> getSessionToken();

    Option<String> getAppId();

    Option<String> getUserIdentifier();
    /**
     * Removes the stored user identity.
     */
    void clearUser();

    Option<Boolean> isSessionValid();

    void setSessionValid(boolean sessionValid);

    /**
     * Empty Option clears the interval.
     */
    void setSyncInterval(Option<Integer> syncInterval);

    Option<Integer> getSyncInterval();

    Option<Integer> getRetryLimit();

    void setRetryLimit(int retryLimit);

    void setPriority(int priority);

    Option<Integer> getPriority();

    Option<Date> getLastSyncDate();

    /**
     * Set when a sync is needed but has not run yet.
     */
    void setSyncPending(boolean syncNeeded);

    Option<Boolean> isSyncPending();

    /**
     * setPropertyValue and setProperty are separate methods with the same parameter types.
     */
    void setPropertyValue(String name, String value);

    void setProperty(String property, String value);

    void setTrackingEnabled(boolean trackingEnabled);

    Option<Boolean> isTrackingEnabled();

    void setInstallDate(Date now);
}
