/*
 * Builds the Retrofit instance that every APIInterface call goes through, combining an OkHttp
 * client with a Gson set up for the server's JSON. Each request passes through the interceptor. It
 * adds Accept, the app Version and a Bearer token read from Prefs under AccountManager.TOKEN. When
 * a token is stored and the reply is 401 or 403, it drops the token and opens LoginActivity. The
 * scalars converter handles String replies, and Gson handles model types, where per-model
 * deserializers copy the JSON id onto each parsed object.
 */
package com.valroto.cdic;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valroto.cdic.activities.LoginActivity;
import com.valroto.cdic.models.Diagnosis;
import com.valroto.cdic.models.Education;
import com.valroto.cdic.models.Housing;
import com.valroto.cdic.models.Notification;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.PatientDiagnosis;
import com.valroto.cdic.models.Product;
import com.valroto.cdic.models.Profile;
import com.valroto.cdic.models.Region;
import com.valroto.cdic.models.Smoking;
import com.valroto.cdic.models.Stock;
import com.valroto.cdic.models.StockItem;
import com.valroto.cdic.models.Submission;
import com.valroto.cdic.models.Tribe;
import com.valroto.cdic.models.UniversalScreening;
import com.valroto.cdic.models.Village;
import com.valroto.cdic.models.Visit;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class APIClient {

    /**
     * Creates a new OkHttpClient, Gson and Retrofit on every call; nothing is cached here. The
     * interceptor captures the context to read the version code and to start LoginActivity, so it
     * stays in use for as long as this client sends requests.
     */
    public static Retrofit getClient(final Context context) {

        // Reads and writes each wait up to 60 seconds; the connect timeout keeps OkHttp's default.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();

                    // Requests are immutable, so headers are added to a copy built from the
                    // original.
                    Request.Builder builder = request.newBuilder();
                    builder.addHeader("Accept", "application/json");
                    // Sends the installed version code as text, e.g. version code 38 goes out as
                    // "38".
                    builder.addHeader("Version", Integer.toString(Utils.getVersionCode(context)));

                    // The token is read fresh on every request, so a login or logout takes effect
                    // on the next call without rebuilding the client; with no token stored the
                    // header is "Bearer " followed by nothing.
                    builder.addHeader("Authorization", "Bearer " + Prefs.getString(AccountManager.TOKEN, ""));

                    // The request is sent first; the check below only inspects the reply.
                    Response response = chain.proceed(builder.build());

                    // Acts only while a token is stored, so a 401 from the login call, which is
                    // made without a token, reaches the caller with no redirect.
                    if (!TextUtils.isEmpty(Prefs.getString(AccountManager.TOKEN, ""))) {
                        if (response.code() == 403 || response.code() == 401) {
                            // Removing the token first makes AccountManager.isLoggedIn false and
                            // stops later requests from sending it.
                            Prefs.remove(AccountManager.TOKEN);
                            Intent intent = new Intent(context, LoginActivity.class);
                            // NEW_TASK lets this start from a non-Activity context such as a
                            // background job, and CLEAR_TASK leaves LoginActivity as the only
                            // screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        }
                    }

                    // The 401 or 403 response is still returned, so the caller sees the failure
                    // too.
                    return response;
                })
                .build();

        GsonBuilder builder = new GsonBuilder();
        // Lenient mode accepts slightly malformed JSON, such as unquoted names, instead of
        // throwing.
        builder.setLenient();
        // Maps camelCase fields to snake_case keys, e.g. a field lastName reads and writes
        // "last_name".
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        // Custom deserializer for Patient
        builder.registerTypeAdapter(Patient.class, (JsonDeserializer<Patient>) (json, typeOfT, context1) -> {

            // Every model adapter below follows this pattern; the element must be a JSON object,
            // or getAsJsonObject throws.
            JsonObject jsonObject = json.getAsJsonObject();
            // A separate default Gson parses the body, so this adapter does not call itself, but
            // that Gson applies neither the lenient mode nor the underscore naming policy set on
            // the builder.
            Gson gson = new Gson();
            Patient pat = gson.fromJson(json, Patient.class);
            // The id is then set from the "id" member; if "id" is absent, get returns null and
            // this line throws, failing the whole response.
            pat.setId(jsonObject.get("id").getAsLong());
            return pat;
        });
        // Same parse-then-copy-id steps as for Patient; a model not registered here is parsed by
        // the configured Gson alone, with no explicit setId.
        builder.registerTypeAdapter(Village.class, (JsonDeserializer<Village>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Village village = gson.fromJson(json, Village.class);
            village.setId(jsonObject.get("id").getAsLong());
            return village;
        });
        builder.registerTypeAdapter(Housing.class, (JsonDeserializer<Housing>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Housing housing = gson.fromJson(json, Housing.class);
            housing.setId(jsonObject.get("id").getAsLong());
            return housing;
        });
        builder.registerTypeAdapter(Tribe.class, (JsonDeserializer<Tribe>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Tribe tribe = gson.fromJson(json, Tribe.class);
            tribe.setId(jsonObject.get("id").getAsLong());
            return tribe;
        });
        builder.registerTypeAdapter(Education.class, (JsonDeserializer<Education>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Education education = gson.fromJson(json, Education.class);
            education.setId(jsonObject.get("id").getAsLong());
            return education;
        });
        builder.registerTypeAdapter(Region.class, (JsonDeserializer<Region>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Region region = gson.fromJson(json, Region.class);
            region.setId(jsonObject.get("id").getAsLong());
            return region;
        });
        builder.registerTypeAdapter(Smoking.class, (JsonDeserializer<Smoking>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Smoking smoking = gson.fromJson(json, Smoking.class);
            smoking.setId(jsonObject.get("id").getAsLong());
            return smoking;
        });
        builder.registerTypeAdapter(Profile.class, (JsonDeserializer<Profile>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Profile profile = gson.fromJson(json, Profile.class);
            profile.setId(jsonObject.get("id").getAsLong());
            return profile;
        });
        builder.registerTypeAdapter(Visit.class, (JsonDeserializer<Visit>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Visit visit = gson.fromJson(json, Visit.class);
            visit.setId(jsonObject.get("id").getAsLong());
            return visit;
        });
        builder.registerTypeAdapter(Diagnosis.class, (JsonDeserializer<Diagnosis>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Diagnosis diagnosis = gson.fromJson(json, Diagnosis.class);
            diagnosis.setId(jsonObject.get("id").getAsLong());
            return diagnosis;
        });
        // registerTypeAdapter matches only the exact class, so PatientDiagnosis needs its own
        // entry apart from Diagnosis.
        builder.registerTypeAdapter(PatientDiagnosis.class, (JsonDeserializer<PatientDiagnosis>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            PatientDiagnosis diagnosis = gson.fromJson(json, PatientDiagnosis.class);
            diagnosis.setId(jsonObject.get("id").getAsLong());
            return diagnosis;
        });
        builder.registerTypeAdapter(Stock.class, (JsonDeserializer<Stock>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Stock stock = gson.fromJson(json, Stock.class);
            stock.setId(jsonObject.get("id").getAsLong());
            return stock;
        });
        builder.registerTypeAdapter(StockItem.class, (JsonDeserializer<StockItem>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            StockItem stockItem = gson.fromJson(json, StockItem.class);
            stockItem.setId(jsonObject.get("id").getAsLong());
            return stockItem;
        });
        builder.registerTypeAdapter(Product.class, (JsonDeserializer<Product>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Product product = gson.fromJson(json, Product.class);
            product.setId(jsonObject.get("id").getAsLong());
            return product;
        });
        builder.registerTypeAdapter(Submission.class, (JsonDeserializer<Submission>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Submission submission = gson.fromJson(json, Submission.class);
            submission.setId(jsonObject.get("id").getAsLong());
            return submission;
        });
        builder.registerTypeAdapter(UniversalScreening.class, (JsonDeserializer<UniversalScreening>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            UniversalScreening screening = gson.fromJson(json, UniversalScreening.class);
            screening.setId(jsonObject.get("id").getAsLong());
            return screening;
        });
        builder.registerTypeAdapter(Notification.class, (JsonDeserializer<Notification>) (json, typeOfT, context1) -> {
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new Gson();
            Notification notification = gson.fromJson(json, Notification.class);
            notification.setId(jsonObject.get("id").getAsLong());
            return notification;
        });

        // Adapters reach the converter only if they are registered before this create call.
        Gson gson = builder.create();

        // Endpoint paths are relative, so "login" resolves to the server URL followed by
        // "api/login"; Retrofit requires a base URL ending in a slash. Converters are tried in the
        // order they are added: scalars claims String and primitive types, such as getForms'
        // Call<String>, and Gson takes the models.
        return new Retrofit.Builder()
                .baseUrl(Utils.getServerAPIUrl() + "api/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okClient)
                .build();
    }
}
