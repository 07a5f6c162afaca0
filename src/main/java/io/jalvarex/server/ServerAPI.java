/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, and Retrofit builds the
 * implementation at runtime. Each method returns a Call that sends nothing until execute() or
 * enqueue() runs it, and each Call runs only once. Relative paths such as "leads/{id}" resolve
 * against the base URL given to the Retrofit builder, while getFaq names an absolute URL that
 * bypasses it. Only login and signUp fix JSON Accept and Content-Type headers. getEula and getFaq
 * send no per-call headers, and every other method takes a HeaderMap that the caller must fill on
 * each call. Bodies and responses pass through the converter registered on the Retrofit instance.
 */
package io.jalvarex.server;

import com.google.gson.JsonObject;

import io.jalvarex.server.models.UserModel;
import io.jalvarex.server.models.requests.SendEmailRequest;
import io.jalvarex.server.models.requests.TouchPointRequest;
import io.jalvarex.server.models.responses.EmailResponse;
import io.jalvarex.server.models.responses.EuleResponse;
import io.jalvarex.server.models.responses.LeadResponse;
import io.jalvarex.server.models.responses.SmsResponse;
import io.jalvarex.server.models.responses.TemplatesResponse;
import io.jalvarex.server.models.responses.TouchPointResponse;
import io.jalvarex.utility.AppData;
import io.jalvarex.utility.FAQItem;
import io.jalvarex.utility.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Paths are sent exactly as written, so trailing slashes differ between endpoints (notes/ but
 * sms_logs), and changing one changes the URL requested. The three leadFetch overloads share
 * leads/ and differ only in their parameter lists. In the first, each ArrayList becomes one
 * repeated parameter per element: workflows [3, 7] gives workflow_id[]=3&workflow_id[]=7. A null
 * list or sortBy is left out of the URL, but a null value inside a QueryMap makes Retrofit throw.
 * templatesFetch carries its fixed filter=all query in the path. The Call<Object> methods parse
 * whatever body comes back into generic objects.
 */
public interface ServerAPI {
    // Login
    @Headers({"Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("token/")
    Call<UserData> login(@Body JsonObject credentials);

    // SignUp
    @Headers({"Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("accounts/")
    Call<AppData> signUp(@Body JsonObject data);

    // Get Current User
    @GET("users/me/")
    Call<UserModel> getCurrentUser(@HeaderMap Map<String, String> headers,
                                   @Query("banned") boolean banned);

    // Get EULA
    @GET("legal_documents/eula")
    Call<EuleResponse> getEula();

    // Get FAQ
    @GET("https://faq.example/faq")
    Call<List<FAQItem>> getFaq();

    // Get Current User
    @GET("users/me/")
    Call<AppData> userFetch(@HeaderMap Map<String, String> headers,
                            @Query("banned") boolean banned);

    // Update Profile
    @PUT("users/{id}")
    Call<AppData> updateProfile(@Path("id") int id,
                                @HeaderMap Map<String, String> headers,
                                @Body UserModel data);

    // Create New Lead
    @POST("leads/")
    Call<AppData> leadCreate(@HeaderMap Map<String, String> headers,
                             @Body JsonObject leadData);

    // Fetch Leads Filtered By Workflows, Tags and Sources
    @GET("leads/")
    Call<AppData> leadFetch(@HeaderMap Map<String, String> headers,
                            @Query("workflow_id[]") ArrayList<Integer> workflows,
                            @Query("tags[]") ArrayList<String> tags,
                            @Query("sources[]") ArrayList<String> sources,
                            @Query("sort_by") String sortBy,
                            @Query("sort_direction") String sortDirection,
                            @QueryMap Map<String, Object> fields);

    // Fetch Leads With Query Fields
    @GET("leads/")
    Call<LeadResponse> leadFetch(@HeaderMap Map<String, String> headers,
                                 @QueryMap Map<String, Object> fields);

    // Fetch Leads With Search
    @GET("leads/")
    Call<LeadResponse> leadFetch(@Query("search") String search,
                                 @HeaderMap Map<String, String> headers,
                                 @QueryMap Map<String, Object> fields);

    // Update Existing Lead
    @PUT("leads/{id}")
    Call<AppData> leadUpdate(@Path("id") int id,
                             @HeaderMap Map<String, String> headers,
                             @Body JsonObject leadData);

    // Get Lead Detail
    @GET("leads/{id}")
    Call<AppData> getLead(@Path("id") int id,
                          @HeaderMap Map<String, String> headers);

    // Get Instance Detail
    @GET("instances/{id}")
    Call<AppData> getInstance(@Path("id") int id,
                              @HeaderMap Map<String, String> headers);

    // Fetch All Notes for a Lead
    @GET("notes/")
    Call<AppData> notesFetch(@HeaderMap Map<String, String> headers,
                             @Query("lead_id") int leadId);

    // Add a Note to a Lead
    @POST("notes/")
    Call<AppData> addNote(@HeaderMap Map<String, String> headers,
                          @Body JsonObject data);

    // Fetch All Tasks for a Lead
    @GET("tasks/")
    Call<AppData> tasksFetch(@HeaderMap Map<String, String> headers,
                             @Query("lead_id") int leadId);

    // Create a Task for a Lead
    @POST("tasks/")
    Call<AppData> taskCreate(@HeaderMap Map<String, String> headers,
                             @Body JsonObject data);

    // Update a Task
    @PUT("tasks/{id}")
    Call<AppData> taskUpdate(@Path("id") int id,
                             @HeaderMap Map<String, String> headers,
                             @Body JsonObject data);

    // Get All SMS Logs for a Lead
    @GET("sms_logs")
    Call<SmsResponse> getSms(@Query("lead_id") int leadId,
                             @HeaderMap Map<String, String> headers);

    // Send SMS to a Lead
    @POST("mass_sms_logs/")
    Call<AppData> sendSms(@HeaderMap Map<String, String> headers,
                          @Body JsonObject body);


    // Get All Emails for a Lead
    @GET("email_logs")
    Call<EmailResponse> getEmails(@Query("lead_id") int leadId,
                                  @HeaderMap Map<String, String> headers);

    // Send Email to a lead
    @POST("email_logs")
    Call<Object> sendEmail(@HeaderMap Map<String, String> headers,
                           @Body SendEmailRequest body);

    // Create TouchPoint for a lead
    @POST("touchpoints")
    Call<Object> setTouchPoint(@HeaderMap Map<String, String> headers,
                           @Body TouchPointRequest body);

    // Edit TouchPoint
    @PUT("touchpoints/{id}")
    Call<Object> editTouchPoint(@Path("id") int id,
                               @HeaderMap Map<String, String> headers,
                               @Body TouchPointRequest body);

    // Get All TouchPoints for a Lead
    @GET("touchpoints")
    Call<TouchPointResponse> getTouchPoints(@Query("lead_id") int leadId,
                                            @HeaderMap Map<String, String> headers);

    // Fetch Tasks By "concerning"
    @GET("tasks/")
    Call<AppData> getTask(@HeaderMap Map<String, String> headers,
                          @Query("concerning") int concerning);

    // Create New instance
    @POST("instances/")
    Call<AppData> instanceCreate(@HeaderMap Map<String, String> headers,
                                 @Body JsonObject instanceData);

    // Update Existing Instance
    @PUT("instances/{id}")
    Call<AppData> instanceUpdate(@Path("id") int id,
                                 @HeaderMap Map<String, String> headers,
                                 @Body JsonObject instanceData);

    // Get All Workflows
    @GET("workflows/")
    Call<AppData> workflowFetch(@HeaderMap Map<String, String> headers);

    // Get All Templates
    @GET("templates?filter=all")
    Call<TemplatesResponse> templatesFetch(@HeaderMap Map<String, String> headers);

    // Get All Stages
    @GET("stages/")
    Call<AppData> stageFetch(@HeaderMap Map<String, String> headers);
}
