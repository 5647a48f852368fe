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

/**
 * Wraps the "tapselldata" preferences, and every write commits synchronously. List values are
 * space-separated strings, so ids and package names must not contain spaces.
 */
public class PreferenceStore {
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private Context context;

	private static PreferenceStore instance;

	public PreferenceStore(Context context) {

		pref = context.getSharedPreferences("tapselldata", Context.MODE_PRIVATE);
		editor = pref.edit();
		this.context = context;

	}

	/**
	 * The first context passed is kept in the static instance. Later calls ignore theirs.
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
		// The long may be negative, giving ids such as "G-42".
		return "G" + UUID.randomUUID().getMostSignificantBits();
	}

	public TokenInfo getTokenInfo() {
		String key = pref.getString("newKey", null);
		String vd = pref.getString("validityDate", null);
		// With nothing stored, the result has a null key and date and a zero offset.
		// createSecretKey checks for the null key.
		long tDiff = pref.getLong("tDiff", 0);

		return new TokenInfo(key, vd, tDiff);
	}

	public void setLastAudioVolume(int volume) {
		editor.putInt("last-audio-volume", volume);
		editor.commit();
	}

	public void setCtaAvailableState (CtaState state) {
		String state_string = GsonHelper.getCustomGson().toJson(state);
		editor.putString("cta-available-state", state_string);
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

	public void setTokenInfo(TokenInfo ti) {
		editor.putLong("tDiff", ti.getTimeDiff());
		editor.putString("validityDate", ti.getValidityDate());
		editor.putString("newKey", ti.getKey());
		editor.commit();
	}


	public void setDirect(Boolean b) {
		editor.putBoolean("isDirect", b);
		editor.commit();
	}

	public void setLastReportDate(Long d) {
		editor.putLong("last-report-date", d);
		editor.commit();
	}

	public void addAlwaysOkApp(String id) {
		String alwaysOks = pref.getString("alwaysokids", "");
		if (!alwaysOks.equals("")) {
			alwaysOks += " ";
		}
		alwaysOks += id;
		editor.putString("alwaysokids", alwaysOks);
		editor.commit();
	}

	/**
	 * Each entry is an id followed by an absolute deadline in epoch milliseconds.
	 * getDoneSuggestions counts the id once that deadline has passed.
	 */
	public void addDurationPassed(String id, long minSeconds) {
		String done = pref.getString("durationpassed", "");
		if (!done.equals("")) {
			done += " ";
		}
		done += id + " " + (new Date().getTime() + minSeconds * 1000);    // time after which the entry counts as passed
		editor.putString("durationpassed", done);
		editor.commit();
	}

	/**
	 * Stored as "name pack" pairs and rebuilt keyed by package, so each package appears once. If
	 * the package already exists, its old name stays and the new name is dropped. HashMap
	 * iteration does not keep the order.
	 */
	public void addCheckPack(String name, String pack) {
		String x = pref.getString("checkpack", "");
		String[] y = x.split(" ");
		Map<String, String> map = new HashMap<String, String>();
		// An empty stored value splits into one empty element, which this check skips.
		if (y.length >= 2) {
			for (int i = 0; i < y.length; i += 2)
				map.put(y[i + 1], y[i]);
		}
		x = "";
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!x.equals("")) {
				x += " ";
			}
			x += entry.getValue();
			x += " ";
			x += entry.getKey();
		}
		if (!map.containsKey(pack)) {
			if (!x.equals("")) {
				x += " ";
			}
			x += name;
			x += " ";
			x += pack;
		}
		editor.putString("checkpack", x);
		editor.commit();
	}

	/**
	 * Entries are "prevJobId jobId placementId", joined by ":::". A null prevJobId is written as
	 * "null".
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
	 * Keeps entries whose second field differs from jobId. When none remain, the key is removed,
	 * so getParallelJobs returns null rather than "".
	 */
	public void removeParallelJob(UUID jobId) {
		String jobInfo = pref.getString("parallel-jobs", null);
		if (jobInfo != null) {
			String newJobInfo = "";
			String[] jobsInfo = jobInfo.split(":::");
			boolean hasAny = false;
			for (String s : jobsInfo) {
				String[] tmp = s.split(" ");
				String tempJobId = tmp[0];
				String tempParentJobId = tmp[1];
				String tempPlacementId = tmp[2];
				if (!tempParentJobId.equals(jobId.toString())) {
					if (newJobInfo.length() > 0)
						newJobInfo += ":::";
					newJobInfo += tempJobId + " " + tempParentJobId + " " + tempPlacementId;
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

	public String getImei() {
		String x = pref.getString("imei", "");
		// An empty value counts as absent. The id is generated once and reused afterwards.
		if (x.equals("")) {
			x = generateRandomId();
			editor.putString("imei", x);
			editor.commit();
		}
		return x;
	}

	/**
	 * Takes ids in "[a, b]" text form. Brackets are stripped, and the text is split on commas with
	 * any surrounding spaces.
	 */
	public void removeFromLists(String alwayZ) {
		Set<String> alwaysOkSet = new HashSet<String>();
		String ids1 = alwayZ;
		ids1 = ids1.replace("[", "");
		ids1 = ids1.replace("]", "");
		List<String> alwaysOkList = Arrays.asList(ids1.split("\\s*,\\s*"));

		for (String x : alwaysOkList) {
			alwaysOkSet.add(x);
		}
		Map<String, String> checkPackMap = getCheckPackMap();
		Map<String, String> durationPassedMap = getDurationPassedMap();
		List<String> alwaysOkAppList = getAlwaysOkApps();
		Set<String> alwaysOkAppSet = new HashSet<String>();
		for (String x : alwaysOkAppList) {
			alwaysOkAppSet.add(x);
		}
		// Each id is removed only from the first list it is found in: checkpack names, then
		// durationpassed ids, then always-ok ids.
		for (String x : alwaysOkSet) {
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
		// All three lists are rewritten even when nothing matched, which drops duplicates and the
		// stored order.
		String dPass = "";
		for (Map.Entry<String, String> e : durationPassedMap.entrySet()) {
			if (!dPass.equals(""))
				dPass += " ";
			dPass += e.getKey() + " " + e.getValue();
		}
		editor.putString("durationpassed", dPass);
		editor.commit();
		String pPack = "";
		for (Map.Entry<String, String> e : checkPackMap.entrySet()) {
			if (!pPack.equals(""))
				pPack += " ";
			pPack += e.getKey() + " " + e.getValue();
		}
		editor.putString("checkpack", pPack);
		editor.commit();
		String aOK = "";
		for (String x : alwaysOkAppSet) {
			if (!aOK.equals(""))
				aOK += " ";
			aOK += x;
		}
		editor.putString("alwaysokids", aOK);
		editor.commit();

	}

	public void putValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public List<String> getAlwaysOkApps() {
		List<String> parent_ids = new ArrayList<String>();
		String[] parent_id_array = pref.getString("alwaysokids", "").split(" ");
		// A stored string under two characters counts as empty, so a lone one-character id is
		// never returned.
		if (pref.getString("alwaysokids", "").length() < 2)
			return new ArrayList<String>();
		for (String temp : parent_id_array)
			parent_ids.add(temp);
		return parent_ids;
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
		String x = pref.getString("checkpack", "");
		String[] y = x.split(" ");
		// Pairs are read as name then package, and a trailing odd element is ignored.
		for (int i = 0; i < y.length / 2; i++) {
			map.put(y[i * 2], y[i * 2 + 1]);
		}
		return map;
	}

	public Map<String, String> getDurationPassedMap() {
		Map<String, String> map = new HashMap<String, String>();
		String x = pref.getString("durationpassed", "");
		String[] y = x.split(" ");
		for (int i = 0; i < y.length / 2; i++) {
			map.put(y[i * 2], y[i * 2 + 1]);
		}
		return map;
	}

	/**
	 * An id is done if it is always-ok, its package is installed, or its deadline has passed. An
	 * id can appear more than once. A malformed deadline makes parseLong throw.
	 */
	public Map<String, Object> getDoneSuggestions() {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, String> check = getCheckPackMap();
		Map<String, String> durationPassed = getDurationPassedMap();
		List<String> done = new ArrayList<String>();
		done.addAll(getAlwaysOkApps());
		List<PackageInfo> installedApps = context.getPackageManager().getInstalledPackages(0);
		List<String> installedAppsNames = new ArrayList<String>();
		for (PackageInfo p : installedApps)
			installedAppsNames.add(p.packageName);

		for (Map.Entry<String, String> ent : check.entrySet()) {
			if (installedAppsNames.contains(ent.getValue()))
				done.add(ent.getKey());
		}

		for (Map.Entry<String, String> ent : durationPassed.entrySet()) {
			if (Long.parseLong(ent.getValue()) < new Date().getTime())
				done.add(ent.getKey());
		}
		res.put("doneSuggestions", done);
		return res;
	}

	public String getDeveloperKey() {
		// Falls back to "no-key" when unset, and that text is what token requests encrypt.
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
		// Returns 0 when no report date is stored.
		return pref.getLong("last-report-date", 0);
	}

	public String getParallelJobs() {
		return pref.getString("parallel-jobs", null);
	}

	public Long getLastSessionDuration() {
		return pref.getLong("last-session-duration", -1);
	}

	/**
	 * Records the previous session's length as last touch minus start before starting a new one.
	 * Example: start 1000 and last touch 61000 give 60000 ms. The first call stores no length, so
	 * getLastSessionDuration returns -1.
	 */
	public void updateSession() {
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
		String state_string = pref.getString("cta-available-state", null);
		CtaState res = null;
		if (state_string != null) {
			res = GsonHelper.getCustomGson().fromJson(state_string, CtaState.class);
		}
		return res;
	}

	public void clearCtaAvailableState () {
		editor.remove("cta-available-state");
		editor.commit();
	}

}
