/*
 * A single process-wide object, created on first use, holds the app's in-memory state: the
 * signed-in tokens, server models (users, accounts, workflows, stages, leads, instances, tasks,
 * notes), the active lead filter, selected indices, and values gathered while adding a lead to a
 * workflow. Screens read and write its public fields directly. Token data is written to
 * SharedPreferences as Gson JSON through Helper.savePreference and loaded back by readData, while
 * the current user's default Twilio number is kept under its own key. The nested model classes
 * only hold fields, and Gson maps JSON keys by field name, so renaming a field changes the key it
 * reads and writes.
 */
package io.jalvarex.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppData {
    /**
     * Built lazily by sharedInstance(); clear() sets it back to null so the next call starts from
     * a fresh object with default field values.
     */
    private static AppData mInstance = null;
    public UserData userData = null;
    public Filter filter = new Filter();
    public ArrayList<Instance> instances = null;
    /**
     * When non-null this list takes precedence over instances in getSelectedInstances(); set it
     * back to null to return to the full list.
     */
    public ArrayList<Instance> searchInstances;
    public Instance instance = null;
    public ArrayList<Lead> leads = null;
    /**
     * When non-null this list takes precedence over leads in getSelectedLeads(), and
     * selectedLeadIndex then indexes into it.
     */
    public ArrayList<Lead> searchLeads;
    public Lead lead = null;
    public ArrayList<Note> notes = null;
    public Note note = null;
    public ArrayList<Workflow> workflows = null;
    public ArrayList<Workflow> myWorkflows;
    public List<Stage> stages = null;
    public List<Stage> allStages;
    public ArrayList<Account> accounts = null;
    private ArrayList<User> users = null;
    public User user = null;
    /**
     * One shared Gson instance serves both saving and reading UserData.
     */
    public static Gson gson = new Gson();
    public ArrayList<Task> tasks = null;
    public Task task = null;
    public Meta meta = null;
    /**
     * A value of -1 means nothing is selected; Helper.getCurrentLead returns null in that case
     * instead of indexing the list.
     */
    public int selectedLeadIndex = -1;
    public int selectedTaskIndex = -1;
    public int selectedInstance = -1;
    public boolean selectAllLead = true;
    public int totalLead = 0;

    //param for add lead to workflow
    public float updatedDeal_ALTW = 0.0f;
    /**
     * Starts at 0 and null below until a caller sets them, and clear() resets all three with the
     * rest of the state.
     */
    public int assignedId_ALTW = 0;
    public Workflow selectedWorkflow_ALTW = null;

    private AppData() {

    }

    /**
     * Returns the same object on every call until clear() drops it; the first call after that
     * builds a new, empty instance.
     */
    public static AppData sharedInstance() {
        if (mInstance == null) {
            mInstance = new AppData();
        }
        return mInstance;
    }

    /**
     * Returns whichever lead list is active, so a search result set replaces the full list until
     * searchLeads is set back to null. May return null when neither list has been loaded.
     */
    public ArrayList<Lead> getSelectedLeads() {
        if (searchLeads == null) {
            return leads;
        } else {
            return searchLeads;
        }
    }

    public ArrayList<Instance> getSelectedInstances() {
        if (searchInstances == null) {
            return instances;
        } else {
            return searchInstances;
        }
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    /**
     * Builds a new list on each call, keeping users in their original order and dropping those
     * with banned set. The users list must have been set first, because a null list throws when
     * the loop reads its size.
     */
    public ArrayList<User> getNotBannedUsers() {
        ArrayList<User> notBannedUsers = new ArrayList<>();

        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);

            if (!user.banned) {
                notBannedUsers.add(user);
            }
        }
        return notBannedUsers;
    }

    /**
     * Only the static reference is dropped; any caller still holding this object keeps seeing its
     * old data.
     */
    public void clear() {
        mInstance = null;
    }

    /**
     * The new Filter starts on page 1 with an empty search, assignUserToId of -1 and empty
     * workflow, tag and source lists.
     */
    public void clearFilter() {
        filter = new Filter();
    }

    //**********************************************************************************************
    // Save {UserInfo} to shared memory
    public void saveUserInfo(Context context) {
        // Stores the whole userData object as a JSON string under the user_data key; the write
        // goes through apply(), so it reaches disk in the background.
        Helper.savePreference(Config.PREF_KEY_UserData, gson.toJson(userData), context);
    }

    // Get {UserInfo} from shared memory
    private void readUserInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Config.MyPREFERENCES, Context.MODE_PRIVATE);
        // A missing key yields null here, which leads to a default UserData below rather than a
        // parse attempt.
        String userDataJSON = sharedPreferences.getString(Config.PREF_KEY_UserData, null);
        if (userDataJSON != null) {
            try {
                userData = gson.fromJson(userDataJSON, UserData.class);
            } catch (IllegalArgumentException | JsonParseException e) {
                // Malformed or mismatched JSON is swallowed and replaced by defaults, so stored
                // tokens are lost rather than causing a crash.
                userData = new UserData();
            }
        } else {
            userData = new UserData();
        }
    }

    public void saveTwilioPhone(Context context) {
        // The current user must already be set, or reading default_twilio_number throws; a null
        // number is stored as is.
        Helper.savePreference(Config.PREF_KEY_TwilioPhone, AppData.sharedInstance().user.default_twilio_number, context);
    }

    public void readTwilioPhone(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Config.MyPREFERENCES, Context.MODE_PRIVATE);
        // Overwrites the current user's number with the stored value, or with null when none was
        // saved, so the user must be loaded before this runs.
        AppData.sharedInstance().user.default_twilio_number = sharedPreferences.getString(Config.PREF_KEY_TwilioPhone, null);
    }


    /**
     * Restores only UserData; the Twilio number has to be read separately through readTwilioPhone
     * once a user exists.
     */
    public void readData(Context context) {
        readUserInfo(context);
    }

    //*************************************************************************
    // Main classes
    public class Meta {
        public int total_count = 0;
    }

    public class User {
        public int id = 0;
        public String email = "";
        public String uid = "";
        public int account_id = 0;
        public String name = "";
        public String role = "";
        public String timezone = "";
        public int status = 0;
        public String username = "";
        public String api_access_token = "";
        public String last_sign_in_at = "";
        public boolean admin = false;
        public boolean banned = false;
        public boolean send_daily_summary = false;
        public ArrayList<Integer> summary_reports_for_user_ids = null;
        public String default_twilio_number = null;
        public boolean manager = false;
        public boolean is_notification_enabled = false;
        public String user_hash = "";
        public boolean is_onboarded = false;
        public ArrayList<Integer> workflow_ids = null;


        public String password;
    }

    public class Account {
        public int id = 0;
        public String name = "";
        public String uid = "";
        public String description = "";
        public String slug = "";
        public String api_key = "";
        public String primary_field = "";
        public int leads_count = 0;
        public ArrayList<String> banned_domains = null;
        public ArrayList<String> workflow_categories = null;
        public ArrayList<String> sources = null;
        public ArrayList<String> tags = null;
        public boolean is_onboarded = false;
        public int active_users_count = 0;
        public boolean has_maximum_allowed_users = false;
        public boolean has_maximum_allowed_workflows = false;
        public String plan = "";
        public ArrayList<Integer> user_ids = null;
        public ArrayList<Integer> email_template_folder_ids = null;
        public ArrayList<Integer> workflow_ids = null;
        public ArrayList<Integer> email_template_ids = null;
        public String subscription_id = "";
    }

    public class ColorLabel {
        public String name = "";
        public String hex = "";
    }

    public class Workflow {
        public int id = 0;
        public String name = "";
        public ArrayList<Integer> notifiable_ids = null;
        public ArrayList<Integer> accessible_ids = null;
        public ArrayList<ColorLabel> labels = null;
        public boolean can_access = false;
        public String category = "";
        public String created_by_id = "";
        public int account_id = 0;
        public ArrayList<Integer> stage_ids = null;
        public ArrayList<Integer> user_statistic_ids = null;
    }

    public class Stage {
        public int id = 0;
        public String name = "";
        public int workflow_id = 0;
        public int sequence = 0;
        public int instances_count = 0;
        public ArrayList<Integer> stage_action_ids = null;
    }

    /**
     * Holds the paging and search parameters for the lead list; page counts from 1.
     */
    public class Filter {
        public int page = 1;
        public String search = "";
        public boolean search_important_only = false;
        public int assignUserToId;
        public ArrayList<Integer> filter_workflows;
        public ArrayList<String> filter_tags;
        public ArrayList<String> filter_sources;

        public Filter() {
            // -1 marks that no user has been picked as the assignee filter.
            assignUserToId = -1;
            filter_workflows = new ArrayList<>();
            filter_tags = new ArrayList<>();
            filter_sources = new ArrayList<>();
            // This assigns the Filter's own selectAllLead field declared below, not the outer
            // AppData.selectAllLead.
            selectAllLead = true;
        }

        public boolean selectAllLead = true;
    }

    public class Lead {
        public int id = 0;
        public String email = "";
        public String name = "";
        public String status = "";
        public String phone = "";
        /**
         * A boxed Boolean, so JSON can leave it null even though it defaults to true.
         */
        public Boolean active = true;
        public ArrayList<String> tags = null;
        public String created_at = "";
        public String updated_at = "";
        public String city = "";
        public String state = "";
        public String street = "";
        public String zip = "";
        public String source = "";
        /**
         * Values are left as generic Objects, so numbers, strings and nested objects keep whatever
         * types Gson chooses for them.
         */
        public Map<String, Object> custom_fields = null;
        public boolean archived = false;
        public String company = "";
        public boolean favorited = false;
        public String email_hash = "";
        public String website = "";
        public boolean is_new = false;
        public ArrayList<InstanceAssign> instance_assigned_to = null;
        public int created_by_id = 0;
        public int total_deal_value = 0;
        public ArrayList<Integer> instance_ids = null;

        @Override
        public String toString() {
            // Returns the raw name, which can be null if the JSON set it so.
            return name;
        }

        /**
         * Joins the non-empty parts in the order state, city, street with ", " between them; null
         * and empty parts are skipped. For example, state "CA", city "LA" and an empty street give
         * "CA, LA", and only a street gives the street alone.
         */
        public String getAddress() {
            String address = "";
            boolean bState = state != null && !state.isEmpty();
            boolean bCity = city != null && !city.isEmpty();
            boolean bStreet = street != null && !street.isEmpty();

            if (bState) {
                address = state;
            }

            if (bCity) {
                if (bState) {
                    address += ", ";
                }
                address += city;
            }

            if (bStreet) {
                if (bState || bCity) {
                    address += ", ";
                }
                address += street;
            }
            return address;
        }
    }

    public class InstanceAssign {
        /**
         * These fields have package access only, unlike the public fields of the other models.
         */
        String assigned_to_name = "";
        String workflow_name = "";
        String current_stage_name = "";
    }

    public class Instance {
        public int id = 0;
        public int stage_id = 0;
        public int lead_id = 0;
        public int workflow_id = 0;
        public int deal_value = 0;
        public String created_at = "";
        public int assigned_to_id = 0;
        public boolean archived = false;
        public String expires_at = "";
        public String stage_name = "";
        public String workflow_name = "";
        public String assigned_to_name = "";
        public String lost_reason = "";
        public String refered_by_id = "";
        public String refered_at = "";
        public String last_moved_at = "";
        public String closed_at = "";
        public String lost_at = "";
        public String assigned_at = "";
        public boolean is_lost = false;
        public boolean is_closed = false;
        public String referred_by_name = "";
    }

    public class Task {
        public int id = 0;
        public String name = "";
        public String label = "";
        public String description = "";
        public int assigned_to_id = 0;
        public int assigned_by_id = 0;
        public String due = "";
        public boolean completed = false;
        public int lead_id = 0;
        public boolean is_reminder = false;
        public String completed_at = "";
        public String duration = "";
    }

    public class Note {
        public int id = 0;
        public String text = "";
        public int created_by_id = 0;
        public String created_at = "";
        public String updated_at = "";
        public int lead_id = 0;
        public String sanitized_text = "";
        public String created_by_name = "";
    }
}
