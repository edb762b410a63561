/*
 * Parses a navigation JSON text into a list of tests and a list of sections. Each section holds
 * topics, and sections and topics may each carry their own tests, tips and videos. Four flags
 * record which kinds of content appeared. The caller builds an instance with the raw text, calls
 * parse, then reads the getters; before parse they return null and false. parse walks the
 * top-level "tests" and "sections" arrays and reuses getTests, getTips and getVideos for both
 * sections and topics. A static map keyed by file path lets parsed instances be stored and fetched
 * across callers, and each instance indexes its topics by file path for getTopic.
 */
package com.brilevio.android.util;

import android.util.Log;

import com.brilevio.android.content.Section;
import com.brilevio.android.content.Test;
import com.brilevio.android.content.Tips;
import com.brilevio.android.content.Topic;
import com.brilevio.android.content.Video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NavMetaData implements Serializable {
    public static String TAG = NavMetaData.class.getSimpleName();

    /**
     * Shared by all instances for the life of the process. Being static, it is not part of an
     * instance's serialized form.
     */
    static HashMap<String, NavMetaData> navMetaDataMap = new HashMap<String, NavMetaData>();

    private String version;
    private ArrayList<Section> sections;
    /**
     * Topics from every section, keyed by Topic.getFilePath(). A later topic with the same path
     * replaces the earlier one.
     */
    HashMap<String, Topic> topicMap = new HashMap<String, Topic>();

    /**
     * Holds only the top-level "tests" array. Tests under sections and topics are stored on those
     * objects instead.
     */
    private ArrayList<Test> tests;
    /**
     * Each flag starts false and parse only ever sets it to true, so it reports whether any
     * matching key was seen.
     */
    private boolean lessonsNav = false;
    private boolean testsNav = false;
    private boolean tipsNav = false;
    private boolean videosNav = false;
    /**
     * Raw JSON given to the constructor. parse reads it and does not change it.
     */
    String text;
    String name;

    /**
     * Stores the name and raw text only; nothing is parsed until parse is called.
     */
    public NavMetaData(String name, String text){
        this.name = name;
        this.text = text;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Fills the fields from text, which must hold a JSON object at the top level. A JSONException,
     * such as a missing required key, stops parsing at that point and keeps the items already
     * added and the flags already set. A second call builds new lists for the keys present but
     * keeps adding to topicMap.
     */
    public void parse() {
        Test test;
        String id;
        // This local shadows the name field, so parsing never changes getName().
        String name;
        String path;
        String expPath;
        String remoteLocation;
        String type;
        String availabilityDate;
        String pkg;
        int appVersion;
        int testVer;
        int testNum;
        boolean encrypted;

        Log.i("text in nav json is", text);
        JSONTokener tokener = new JSONTokener(text);
        JSONObject objAll;
        try {
            // A string "version" is required and read first. Without it nothing else is filled.
            objAll = (JSONObject) tokener.nextValue();
            Log.i("Menu file version", objAll.getString("version"));
            setVersion(objAll.getString("version"));

            JSONArray testsJson = null;
            // A missing "tests" key leaves tests null. An empty array still yields an empty list
            // and sets testsNav.
            if (objAll.has("tests")) {
                testsJson = objAll.getJSONArray("tests");
            }
            if (testsJson != null) {
                tests = new ArrayList<Test>();
                for (int i = 0; i < testsJson.length(); i++) {
                    // Optional values are reset for each item. id, name, path, exp_path and remote
                    // are required here, so any one missing throws and ends the parse.
                    testVer = 0;
                    testNum = 0;
                    encrypted = false;

                    JSONObject jsonTest = testsJson.getJSONObject(i);
                    id = jsonTest.getString("id");
                    name = jsonTest.getString("name");
                    path = jsonTest.getString("path");
                    expPath = jsonTest.getString("exp_path");
                    remoteLocation = jsonTest.getString("remote");
                    if (jsonTest.has("app_version")) {
                        appVersion = jsonTest.getInt("app_version");
                    } else {
                        appVersion = 0;
                    }
                    if (jsonTest.has("version")) {
                        testVer = jsonTest.getInt("version");
                    } else {
                        testVer = 0;
                    }
                    if (jsonTest.has("pkg")) {
                        pkg = jsonTest.getString("pkg");
                    } else {
                        pkg = null;
                    }
                    if (jsonTest.has("availability_date")) {
                        availabilityDate = jsonTest.getString("availability_date");
                    } else {
                        availabilityDate = null;
                    }
                    if (jsonTest.has("type")) {
                        type = jsonTest.getString("type");
                    } else {
                        // A test without a type becomes "mcq". getTests uses the same default.
                        type = "mcq";
                    }
                    if (jsonTest.has("test_number")) {
                        testNum = jsonTest.getInt("test_number");
                    } else {
                        testNum = 0;
                    }
                    if (jsonTest.has("encrypted")) {
                        encrypted = jsonTest.getBoolean("encrypted");
                    } else {
                        encrypted = false;
                    }

                    // Optional strings absent from the JSON reach the Test as null, numbers as 0
                    // and encrypted as false.
                    test = new Test(id, name, path, expPath, remoteLocation, pkg, availabilityDate);
                    test.setAppVersion(appVersion);
                    test.setVersion(testVer);
                    test.setEncrypted(encrypted);
                    test.setType(type);
                    test.setTestNumber(testNum);
                    tests.add(test);
                    Log.i("Test found : ", name);
                }
                testsNav = true;
            }

            JSONArray sectionsJson = null;
            if (objAll.has("sections")) {
                sectionsJson = objAll.getJSONArray("sections");
            }
            if (sectionsJson != null) {
                // name is the only required section key. path, availability_date, app_version,
                // version and encrypted fall back to null, 0 or false.
                sections = new ArrayList<Section>();
                for (int i = 0; i < sectionsJson.length(); i++) {
                    int sectionVersion;
                    JSONObject jsonSection = sectionsJson.getJSONObject(i);
                    name = jsonSection.getString("name");
                    if (jsonSection.has("path")) {
                        path = jsonSection.getString("path");
                    } else {
                        path = null;
                    }
                    if (jsonSection.has("availability_date")) {
                        availabilityDate = jsonSection.getString("availability_date");
                    } else {
                        availabilityDate = null;
                    }
                    if (jsonSection.has("app_version")) {
                        appVersion = jsonSection.getInt("app_version");
                    } else {
                        appVersion = 0;
                    }
                    if (jsonSection.has("version")) {
                        sectionVersion = jsonSection.getInt("version");
                    } else {
                        sectionVersion = 0;
                    }
                    if (jsonSection.has("encrypted")) {
                        encrypted = jsonSection.getBoolean("encrypted");
                    } else {
                        encrypted = false;
                    }

                    // The section is added to the list before its topics are read, so a failure
                    // inside a topic still leaves the section listed.
                    Section section = new Section(name, path);
                    section.setAppVersion(appVersion);
                    section.setVersion(sectionVersion);
                    section.setEncrypted(encrypted);
                    section.setAvailabilityDate(availabilityDate);
                    sections.add(section);
                    Log.i("Section found : ", name);

                    JSONArray topicsJson = null;
                    if (jsonSection.has("topics")) {
                        topicsJson = jsonSection.getJSONArray("topics");
                    }
                    if (topicsJson != null) {
                        // Set as soon as a section has a "topics" key, even when the array is
                        // empty.
                        lessonsNav = true;
                        for (int j = 0; j < topicsJson.length(); j++) {
                            // Topic values start at their defaults so nothing carries over from
                            // the previous topic. Only id and name are required.
                            int appVer = 0;
                            int topicVersion = 0;
                            encrypted = false;
                            JSONObject jsonTopic = topicsJson.getJSONObject(j);
                            id = jsonTopic.getString("id");
                            name = jsonTopic.getString("name");

                            if (jsonTopic.has("path")) {
                                path = jsonTopic.getString("path");
                            } else {
                                path = null;
                            }
                            if (jsonTopic.has("remote")) {
                                remoteLocation = jsonTopic.getString("remote");
                            } else {
                                remoteLocation = null;
                            }
                            if (jsonTopic.has("pkg")) {
                                pkg = jsonTopic.getString("pkg");
                            } else {
                                pkg = null;
                            }
                            if (jsonTopic.has("availability_date")) {
                                availabilityDate = jsonTopic.getString("availability_date");
                            } else {
                                availabilityDate = null;
                            }
                            if (jsonTopic.has("app_version")) {
                                appVer = jsonTopic.getInt("app_version");
                            } else {
                                appVer = 0;
                            }
                            if (jsonTopic.has("version")) {
                                topicVersion = jsonTopic.getInt("version");
                            } else {
                                topicVersion = 0;
                            }
                            if (jsonTopic.has("encrypted")) {
                                encrypted = jsonTopic.getBoolean("encrypted");
                            } else {
                                encrypted = false;
                            }

                            Topic topic = new Topic(id, name, path, pkg);
                            topic.setAppVersion(appVer);
                            topic.setVersion(topicVersion);
                            topic.setEncrypted(encrypted);
                            // Only a present "remote" is applied, so a topic without one never has
                            // setRemoteLocation called.
                            if(null!=remoteLocation){
                                topic.setRemoteLocation(remoteLocation);
                            }
                            topic.setAvailabilityDate(availabilityDate);
                            section.addTopic(topic);
                            // Registered under its file path so getTopic can find the topic later
                            // from a lesson file path.
                            topicMap.put(topic.getFilePath(), topic);
                            Log.i("Topic found : ", name);

                            // A topic's tests come from its "diag_tests" key, not "tests". Any
                            // non-null list, even an empty one, sets testsNav.
                            ArrayList<Test> topicTests = getTests(jsonTopic);
                            if (null != topicTests) {
                                topic.setTests(topicTests);
                                testsNav = true;
                            }

                            Tips tips = getTips(jsonTopic);
                            if (null != tips) {
                                topic.setTips(tips);
                                tipsNav = true;
                            }

                            ArrayList<Video> topicVideos = getVideos(jsonTopic);
                            if (null != topicVideos) {
                                topic.setVideos(topicVideos);
                                videosNav = true;
                            }
                        }
                    }

                    // Sections use the same three helpers as topics, so "diag_tests", "tips" and
                    // "videos" may sit at either level.
                    ArrayList<Test> sectionTests = getTests(jsonSection);
                    if (null != sectionTests) {
                        section.setTests(sectionTests);
                        testsNav = true;
                    }

                    Tips sectionTips = getTips(jsonSection);
                    if (null != sectionTips) {
                        section.setTips(sectionTips);
                        tipsNav = true;
                    }

                    ArrayList<Video> sectionVideos = getVideos(jsonSection);
                    if (null != sectionVideos) {
                        section.setVideos(sectionVideos);
                        videosNav = true;
                    }

                }
            }

        } catch (JSONException e) {
            // Only JSONException is handled here. Whatever was parsed before the error stays in
            // the fields.
            Log.e(TAG, "Could not parse nav file", e);
        }

    }

    /**
     * Builds tests from the "diag_tests" array of the given object, or returns null when the key
     * is absent. Unlike the top-level list, exp_path is optional here and becomes null. id, name,
     * path and remote are still required, and a missing one throws to the caller.
     */
    ArrayList<Test> getTests (JSONObject navObj) throws JSONException {
        ArrayList<Test> testsList = null;
        Test test;
        String id;
        String name;
        String path;
        String expPath;
        String remoteLocation;
        String availabilityDate;
        String type;
        int appVersion;
        int testVer;
        int testNum;
        String pkg;
        boolean encrypted;

        JSONArray diagTestsJson = null;
        if (navObj.has("diag_tests")) {
            diagTestsJson = navObj.getJSONArray("diag_tests");
        }
        if (diagTestsJson != null) {
            testsList = new ArrayList<Test>();
            for (int i = 0; i < diagTestsJson.length(); i++) {
                testVer = 0;
                testNum = 0;
                encrypted = false;

                JSONObject jsonTest = diagTestsJson.getJSONObject(i);
                id = jsonTest.getString("id");
                name = jsonTest.getString("name");
                path = jsonTest.getString("path");
                if (jsonTest.has("exp_path")) {
                    expPath = jsonTest.getString("exp_path");
                } else {
                    expPath = null;
                }
                remoteLocation = jsonTest.getString("remote");
                if (jsonTest.has("pkg")) {
                    pkg = jsonTest.getString("pkg");
                } else {
                    pkg = null;
                }
                if (jsonTest.has("availability_date")) {
                    availabilityDate = jsonTest.getString("availability_date");
                } else {
                    availabilityDate = null;
                }
                if (jsonTest.has("type")) {
                    type = jsonTest.getString("type");
                } else {
                    type = "mcq";
                }
                if (jsonTest.has("test_number")) {
                    testNum = jsonTest.getInt("test_number");
                } else {
                    testNum = 0;
                }
                if (jsonTest.has("app_version")) {
                    appVersion = jsonTest.getInt("app_version");
                } else {
                    appVersion = 0;
                }
                if (jsonTest.has("version")) {
                    testVer = jsonTest.getInt("version");
                } else {
                    testVer = 0;
                }
                if (jsonTest.has("encrypted")) {
                    encrypted = jsonTest.getBoolean("encrypted");
                } else {
                    encrypted = false;
                }

                test = new Test(id, name, path, expPath, remoteLocation, pkg, availabilityDate);
                test.setAppVersion(appVersion);
                test.setVersion(testVer);
                test.setEncrypted(encrypted);
                test.setType(type);
                test.setTestNumber(testNum);
                testsList.add(test);
                Log.i("Test found : ", name);
            }
        }
        return testsList;
    }

    /**
     * Returns one Tips built from a "tips" object, not an array, or null when the key is absent.
     * id, name and path are required. pkg defaults to null, app_version and version to 0, and
     * encrypted to false.
     */
    Tips getTips(JSONObject navObj) throws JSONException {
        String id;
        String name;
        String path;
        int appVersion;
        int version;
        String pkg;
        boolean encrypted;

        Tips tips = null;

        JSONObject jsonTips = null;
        if (navObj.has("tips")) {
            jsonTips = navObj.getJSONObject("tips");
        }
        if (jsonTips != null) {
            id = jsonTips.getString("id");
            name = jsonTips.getString("name");
            path = jsonTips.getString("path");
            if (jsonTips.has("pkg")) {
                pkg = jsonTips.getString("pkg");
            } else {
                pkg = null;
            }
            if (jsonTips.has("app_version")) {
                appVersion = jsonTips.getInt("app_version");
            } else {
                appVersion = 0;
            }
            if (jsonTips.has("version")) {
                version = jsonTips.getInt("version");
            } else {
                version = 0;
            }
            if (jsonTips.has("encrypted")) {
                encrypted = jsonTips.getBoolean("encrypted");
            } else {
                encrypted = false;
            }

            tips = new Tips(id, name, path, pkg);
            tips.setAppVersion(appVersion);
            tips.setVersion(version);
            tips.setEncrypted(encrypted);
            Log.i("Tips found : ", name);
        }
        return tips;
    }

    /**
     * Reads the "videos" array into Video objects, or returns null when the key is absent. An
     * empty array gives an empty list. id, name and path are required, and the JSON "path" key
     * becomes the video location.
     */
    ArrayList<Video> getVideos(JSONObject navObj) throws JSONException {
        String id;
        String name;
        String location;
        int appVersion;
        int version;
        String pkg;
        String availabilityDate;
        boolean encrypted;

        ArrayList<Video> videos = null;
        Video video;
        JSONArray videosJson = null;
        if (navObj.has("videos")) {
            videosJson = navObj.getJSONArray("videos");
        }
        if (videosJson != null) {
            videos = new ArrayList<Video>();
            for(int j = 0; j < videosJson.length(); j ++) {
                JSONObject jsonVideo = videosJson.getJSONObject(j);
                id = jsonVideo.getString("id");
                name = jsonVideo.getString("name");
                location = jsonVideo.getString("path");
                if (jsonVideo.has("pkg")) {
                    pkg = jsonVideo.getString("pkg");
                } else {
                    pkg = null;
                }
                if (jsonVideo.has("availability_date")) {
                    availabilityDate = jsonVideo.getString("availability_date");
                } else {
                    availabilityDate = null;
                }
                if (jsonVideo.has("app_version")) {
                    appVersion = jsonVideo.getInt("app_version");
                } else {
                    appVersion = 0;
                }
                if (jsonVideo.has("version")) {
                    version = jsonVideo.getInt("version");
                } else {
                    version = 0;
                }
                if (jsonVideo.has("encrypted")) {
                    encrypted = jsonVideo.getBoolean("encrypted");
                } else {
                    encrypted = false;
                }

                video = new Video(id, name, location, pkg, availabilityDate);
                video.setAppVersion(appVersion);
                video.setVersion(version);
                video.setEncrypted(encrypted);
                videos.add(video);
                Log.i("Video found : ", name);
            }
        }
        return videos;
    }

    /**
     * Top-level tests only. Returns null when the text had no "tests" key or parse has not run.
     */
    public ArrayList<Test> getTests() {
        return tests;
    }

    /**
     * Returns null when the text had no "sections" key or parse has not run.
     */
    public ArrayList<Section> getSections() {
        return sections;
    }

    public boolean isLessonsNav() {
        return lessonsNav;
    }

    public boolean isTestsNav() {
        return testsNav;
    }

    public boolean isTipsNav() {
        return tipsNav;
    }

    public boolean isVideosNav() {
        return videosNav;
    }

    public String getName() {
        return name;
    }

    /**
     * Ignores null, so a stored entry is never null. A second save under the same path replaces
     * the first.
     */
    public static void saveNavMetaData(String filePath, NavMetaData navMetaData) {
        if (null != navMetaData) {
            navMetaDataMap.put(filePath, navMetaData);
        }
    }

    /**
     * Returns null for a null path and for a path that was never saved.
     */
    public static NavMetaData getNavMetaData(String filePath) {
        if (null != filePath) {
            return navMetaDataMap.get(filePath);
        } else {
            return null;
        }
    }

    /**
     * Uses the keys added during parse. Returns null before parse or when no topic has that file
     * path.
     */
    public Topic getTopic(String lessonFile) {
        return topicMap.get(lessonFile);
    }
}
