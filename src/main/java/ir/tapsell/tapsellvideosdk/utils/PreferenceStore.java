/*
 * Persists SDK state in the private SharedPreferences file "tapselldata" through one shared
 * instance, committing after every write. Several lists live as space-separated strings:
 * alwaysokids holds ids, durationpassed holds id and expiry-time pairs, and checkpack holds name
 * and package pairs. parallel-jobs holds prevJobId, jobId, placementId triples joined by ":::".
 * getDoneSuggestions reads the first three lists together and removeFromLists rewrites them, while
 * report, ad and CTA objects are kept as Gson JSON next to the token key, validity date and clock
 * offset.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.GsonHelper;
import ir.tapsell.tapsellvideosdk.services.models.cta.CtaState;
import ir.tapsell.tapsellvideosdk.services.models.report.FullReportModel;
import ir.tapsell.tapsellvideosdk.services.models.report.advertiserinfo.AdInfo;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PreferenceStore {
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	/**
	 * Used by getDoneSuggestions to list installed packages.
	 */
	private Context context;

	private static PreferenceStore instance;

	public PreferenceStore(Context context) {

		pref = context.getSharedPreferences("tapselldata", Context.MODE_PRIVATE);
		editor = pref.edit();
		this.context = context;

	}

	/**
	 * The Context of the first call is the one kept; later arguments are ignored once the instance
	 * exists.
	 */
	public static PreferenceStore getInstance(Context context) {
		if (instance == null)
			instance = new PreferenceStore(context);
		return instance;
	}

	/**
	 * Generates a random id
	 *
	 * @return the generated id in this format: "G{most_significant_bits}"
	 */
	private String generateRandomId() {
		// The most significant bits are a signed long, so a minus sign may follow the G.
		return "G" + UUID.randomUUID().getMostSignificantBits();
	}

	public TokenInfo getTokenInfo() {
		// Missing entries give a null key, a null validity date and a zero offset; createSecretKey
		// maps the null key to "bad-key".
		String key = pref.getString("newKey", null);
		String validityDate = pref.getString("validityDate", null);
		long tDiff = pref.getLong("tDiff", 0);

		return new TokenInfo(key, validityDate, tDiff);
	}

	public void setLastAudioVolume(int volume) {
		editor.putInt("last-audio-volume", volume);
		editor.commit();
	}

	public void setCtaAvailableState (CtaState state) {
		String stateJson = GsonHelper.getCustomGson().toJson(state);
		editor.putString("cta-available-state", stateJson);
		editor.commit();
	}

	public void setLastSentPackagesInfo(FullReportModel model) {
		String json = new Gson().toJson(model);
		editor.putString("last-sent-packages-info", json);
		editor.commit();
	}

	public void setAdInfo(AdInfo adInfo) {
		String json = new Gson().toJson(adInfo);
		editor.putString("ad-info", json);
		editor.commit();
	}

	public void setTokenInfo(TokenInfo tokenInfo) {
		editor.putLong("tDiff", tokenInfo.getTimeDiff());
		editor.putString("validityDate", tokenInfo.getValidityDate());
		editor.putString("newKey", tokenInfo.getKey());
		editor.commit();
	}


	public void setDirect(Boolean direct) {
		editor.putBoolean("isDirect", direct);
		editor.commit();
	}

	public void setLastReportDate(Long lastReportDate) {
		editor.putLong("last-report-date", lastReportDate);
		editor.commit();
	}

	/**
	 * Appends without checking for duplicates; an empty list gets no leading space.
	 */
	public void addAlwaysOkApp(String id) {
		String alwaysOks = pref.getString("alwaysokids", "");
		if (!alwaysOks.equals("")) {
			alwaysOks += " ";
		}
		alwaysOks += id;
		editor.putString("alwaysokids", alwaysOks);
		editor.commit();
	}

	public void addDurationPassed(String id, long minSeconds) {
		String done = pref.getString("durationpassed", "");
		if (!done.equals("")) {
			done += " ";
		}
		// E.g. minSeconds 60 written at time T stores T + 60000, which getDoneSuggestions compares
		// with the clock.
		done += id + " " + (new Date().getTime() + minSeconds * 1000);    // time after which the entry counts as passed
		editor.putString("durationpassed", done);
		editor.commit();
	}

	/**
	 * Rebuilds the list keyed by package, so a package listed twice keeps only its last name, then
	 * appends the new pair only if its package is absent: with "A p1 B p2" stored, adding ("C",
	 * "p1") leaves p1 with A. Pair order follows HashMap iteration after the rewrite.
	 */
	public void addCheckPack(String name, String pack) {
		String checkPacks = pref.getString("checkpack", "");
		String[] tokens = checkPacks.split(" ");
		Map<String, String> map = new HashMap<String, String>();
		if (tokens.length >= 2) {
			for (int i = 0; i < tokens.length; i += 2)
				map.put(tokens[i + 1], tokens[i]);
		}
		checkPacks = "";
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!checkPacks.equals("")) {
				checkPacks += " ";
			}
			checkPacks += entry.getValue();
			checkPacks += " ";
			checkPacks += entry.getKey();
		}
		if (!map.containsKey(pack)) {
			if (!checkPacks.equals("")) {
				checkPacks += " ";
			}
			checkPacks += name;
			checkPacks += " ";
			checkPacks += pack;
		}
		editor.putString("checkpack", checkPacks);
		editor.commit();
	}

	/**
	 * Each entry is "prevJobId jobId placementId"; a null prevJobId is written as the text "null".
	 */
	public void addParallelJob(String placementId, UUID jobId, UUID prevJobId) {
		String jobInfo = pref.getString("parallel-jobs", null);
		if (jobInfo == null)
			editor.putString("parallel-jobs",
				prevJobId + " " + jobId + " " + placementId);
		else
			editor.putString("parallel-jobs",
				jobInfo + ":::" + prevJobId + " " + jobId + " " + placementId);
		editor.commit();
	}

	/**
	 * Keeps every entry whose second field differs from jobId, e.g. "x j1 p:::j1 j2 q" without j1
	 * becomes "j1 j2 q". When no entries remain the key is removed, so getParallelJobs returns
	 * null.
	 */
	public void removeParallelJob(UUID jobId) {
		String jobInfo = pref.getString("parallel-jobs", null);
		if (jobInfo != null) {
			String newJobInfo = "";
			String[] jobsInfo = jobInfo.split(":::");
			boolean hasAny = false;
			for (String entry : jobsInfo) {
				String[] fields = entry.split(" ");
				String entryPrevJobId = fields[0];
				String entryJobId = fields[1];
				String entryPlacementId = fields[2];
				if (!entryJobId.equals(jobId.toString())) {
					if (newJobInfo.length() > 0)
						newJobInfo += ":::";
					newJobInfo += entryPrevJobId + " " + entryJobId + " " + entryPlacementId;
					hasAny = true;
				}
			}
			if (!hasAny)
				editor.remove("parallel-jobs");
			else
				editor.putString("parallel-jobs", newJobInfo);
			editor.commit();
		}
	}

	/**
	 * Generated once and saved, so later calls return the same id.
	 */
	public String getImei() {
		String imei = pref.getString("imei", "");
		if (imei.equals("")) {
			imei = generateRandomId();
			editor.putString("imei", imei);
			editor.commit();
		}
		return imei;
	}

	/**
	 * Accepts text like "[a, b]": brackets are dropped and commas with surrounding spaces split it
	 * into ids a and b.
	 */
	public void removeFromLists(String idsText) {
		Set<String> idsToRemove = new HashSet<String>();
		String ids = idsText;
		ids = ids.replace("[", "");
		ids = ids.replace("]", "");
		List<String> idList = Arrays.asList(ids.split("\\s*,\\s*"));

		for (String x : idList) {
			idsToRemove.add(x);
		}
		Map<String, String> checkPackMap = getCheckPackMap();
		Map<String, String> durationPassedMap = getDurationPassedMap();
		List<String> alwaysOkAppList = getAlwaysOkApps();
		Set<String> alwaysOkAppSet = new HashSet<String>();
		for (String x : alwaysOkAppList) {
			alwaysOkAppSet.add(x);
		}
		// Each id leaves only the first list that holds it, checked in checkpack, durationpassed,
		// alwaysokids order; checkpack is matched by name, the first token of each pair.
		for (String x : idsToRemove) {
			if (checkPackMap.containsKey(x)) {
				checkPackMap.remove(x);
				continue;
			} else if (durationPassedMap.containsKey(x)) {
				durationPassedMap.remove(x);
				continue;
			} else if (alwaysOkAppSet.contains(x)) {
				alwaysOkAppSet.remove(x);
			}
		}
		// All three lists are rewritten from the maps and set, so their order follows HashMap and
		// HashSet iteration.
		String durationPassed = "";
		for (Map.Entry<String, String> e : durationPassedMap.entrySet()) {
			if (!durationPassed.equals(""))
				durationPassed += " ";
			durationPassed += e.getKey() + " " + e.getValue();
		}
		editor.putString("durationpassed", durationPassed);
		editor.commit();
		String checkPacks = "";
		for (Map.Entry<String, String> e : checkPackMap.entrySet()) {
			if (!checkPacks.equals(""))
				checkPacks += " ";
			checkPacks += e.getKey() + " " + e.getValue();
		}
		editor.putString("checkpack", checkPacks);
		editor.commit();
		String alwaysOkIds = "";
		for (String x : alwaysOkAppSet) {
			if (!alwaysOkIds.equals(""))
				alwaysOkIds += " ";
			alwaysOkIds += x;
		}
		editor.putString("alwaysokids", alwaysOkIds);
		editor.commit();

	}

	public void putValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public List<String> getAlwaysOkApps() {
		List<String> alwaysOkIds = new ArrayList<String>();
		// A stored string under two characters, including the empty one that splits into a single
		// empty token, gives an empty list.
		String[] storedIds = pref.getString("alwaysokids", "").split(" ");
		if (pref.getString("alwaysokids", "").length() < 2)
			return new ArrayList<String>();
		for (String id : storedIds)
			alwaysOkIds.add(id);
		return alwaysOkIds;
	}

	public void setDeveloperKey(String developerKey) {
		editor.putString("developer-key", developerKey);
		editor.commit();
	}

	public String getValue(String key) {
		return pref.getString(key, null);
	}

	public Map<String, String> getCheckPackMap() {
		Map<String, String> map = new HashMap<String, String>();
		String stored = pref.getString("checkpack", "");
		String[] tokens = stored.split(" ");
		// Reads name-to-package pairs; the length/2 bound ignores a trailing unpaired token, and
		// an empty string gives an empty map.
		for (int i = 0; i < tokens.length / 2; i++) {
			map.put(tokens[i * 2], tokens[i * 2 + 1]);
		}
		return map;
	}

	public Map<String, String> getDurationPassedMap() {
		Map<String, String> map = new HashMap<String, String>();
		String stored = pref.getString("durationpassed", "");
		String[] tokens = stored.split(" ");
		// Same pair parsing as getCheckPackMap, giving each id its expiry time as text.
		for (int i = 0; i < tokens.length / 2; i++) {
			map.put(tokens[i * 2], tokens[i * 2 + 1]);
		}
		return map;
	}

	/**
	 * Collects always-ok ids, checkpack names whose package is installed, and duration ids whose
	 * expiry time has passed, returned as one list under "doneSuggestions".
	 */
	public Map<String, Object> getDoneSuggestions() {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, String> checkPackMap = getCheckPackMap();
		Map<String, String> durationPassed = getDurationPassedMap();
		List<String> done = new ArrayList<String>();
		done.addAll(getAlwaysOkApps());
		List<PackageInfo> installedApps = context.getPackageManager().getInstalledPackages(0);
		List<String> installedAppsNames = new ArrayList<String>();
		for (PackageInfo p : installedApps)
			installedAppsNames.add(p.packageName);

		for (Map.Entry<String, String> ent : checkPackMap.entrySet()) {
			if (installedAppsNames.contains(ent.getValue()))
				done.add(ent.getKey());
		}

		for (Map.Entry<String, String> ent : durationPassed.entrySet()) {
			// Values must be numeric text, or Long.parseLong throws NumberFormatException.
			if (Long.parseLong(ent.getValue()) < new Date().getTime())
				done.add(ent.getKey());
		}
		res.put("doneSuggestions", done);
		return res;
	}

	public String getDeveloperKey() {
		// Gives "no-key" rather than null when no developer key was set.
		return pref.getString("developer-key", "no-key");
	}

	public Boolean isDirect() {
		return pref.getBoolean("isDirect", false);
	}

	public FullReportModel getLastSentPackagesInfo() {
		String json = pref.getString("last-sent-packages-info", null);
		FullReportModel res = null;
		if (json != null) {
			res = new Gson().fromJson(json, FullReportModel.class);
		}
		return res;
	}

	public Long getLastReportDate() {
		return pref.getLong("last-report-date", 0);
	}

	public String getParallelJobs() {
		return pref.getString("parallel-jobs", null);
	}

	public Long getLastSessionDuration() {
		// -1 until updateSession has closed a session.
		return pref.getLong("last-session-duration", -1);
	}

	public void updateSession() {
		// Closes the previous session when both dates exist, so its duration is last update minus
		// start, e.g. started at 1000 and touched at 61000 gives 60000. Both dates then restart at
		// now.
		if (pref.contains("session-initiation-date") && pref.contains("session-update-date")) {
			Long initiation = pref.getLong("session-initiation-date", -1);
			Long update = pref.getLong("session-update-date", -1);
			editor.putLong("last-session-duration", update - initiation);
		}
		editor.putLong("session-initiation-date", new Date().getTime());
		editor.putLong("session-update-date", new Date().getTime());
		editor.commit();
	}

	public void touchSessionUpdate() {
		// Moves only the end of the current session, which the next updateSession turns into its
		// duration.
		editor.putLong("session-update-date", new Date().getTime());
		editor.commit();
	}

	public int getLastAudioVolume() {
		return pref.getInt("last-audio-volume", -1);
	}

	public AdInfo getAdInfo() {
		String json = pref.getString("ad-info", null);
		AdInfo res = null;
		if (json != null) {
			res = new Gson().fromJson(json, AdInfo.class);
		}
		return res;
	}

	public CtaState getCtaAvailableState () {
		String stateJson = pref.getString("cta-available-state", null);
		CtaState res = null;
		if (stateJson != null) {
			res = GsonHelper.getCustomGson().fromJson(stateJson, CtaState.class);
		}
		return res;
	}

	public void clearCtaAvailableState () {
		editor.remove("cta-available-state");
		editor.commit();
	}

}
