/*
 * Periodic background job that pulls reference lists, patients, visits, villages, products, survey
 * forms and clinical records from the server into the local database. schedule registers the job
 * only once, guarded by a preference flag that stays set. Each run goes through refreshDataItems,
 * which allows one full fetch per five minutes and then calls the fetch methods in a fixed
 * sequence. Most fetch methods ask the server how many records changed since a local cursor, then
 * page through them 100 at a time, saving each record and notifying the app after every page. The
 * first failing step broadcasts an error and ends the run as a failure.
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.CDiCApp;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.A1C;
import com.valroto.cdic.models.Admission;
import com.valroto.cdic.models.ClinicalExamination;
import com.valroto.cdic.models.DataCount;
import com.valroto.cdic.models.DataItem;
import com.valroto.cdic.models.DataItems;
import com.valroto.cdic.models.Diagnosis;
import com.valroto.cdic.models.Education;
import com.valroto.cdic.models.Housing;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Product;
import com.valroto.cdic.models.Region;
import com.valroto.cdic.models.Smoking;
import com.valroto.cdic.models.Stock;
import com.valroto.cdic.models.Tribe;
import com.valroto.cdic.models.UniversalScreening;
import com.valroto.cdic.models.Village;
import com.valroto.cdic.models.Visit;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class RefreshDataItemsJob extends Job {

    public static final String TAG = "refresh_data_items";

    /**
     * Page size sent with every paged request, and also the divisor for the page count, so 250
     * changed records take ceil(250/100) = 3 requests.
     */
    int itemsPerPage = 100;
    /**
     * Built from APIClient at the start of each refreshDataItems run. Every fetch method below
     * calls through this field, so none of them can run before that assignment.
     */
    APIInterface apiInterface;

    @Override
    protected Result onRunJob(Params params) {
        return refreshDataItems();
    }

    /**
     * Registers the periodic job only if the TAG preference flag is unset, then sets the flag, so
     * repeated calls do not enqueue it again. The job runs every six hours with a fifteen-minute
     * flex window, and setUpdateCurrent replaces any pending request with the same tag.
     */
    public static void schedule(){
        if (Prefs.getBoolean(TAG, false)) return;
        new JobRequest.Builder(RefreshDataItemsJob.TAG)
                .setPeriodic(TimeUnit.HOURS.toMillis(6), TimeUnit.MINUTES.toMillis(15))
                .setUpdateCurrent(true)
                .build()
                .schedule();
        Prefs.putBoolean(TAG, true);
    }

    /**
     * Runs the whole fetch chain. Screener accounts end at once as a success without fetching
     * anything. Otherwise each step must return true before the next one starts. The first false
     * broadcasts its message and returns FAILURE; records saved by earlier steps stay in place,
     * and the timestamp updates at the end are skipped.
     */
    private Job.Result refreshDataItems(){
        Utils.log("refreshDataItems()");

        if(AccountManager.isScreener()){
            return Job.Result.SUCCESS;
        }

        // Defaults to 0 when nothing has been fetched yet, which makes the difference below very
        // large, so a first run is not throttled.
        long lastFetched = Prefs.getLong(Constants.DATA_LAST_FETCHED, 0);
        long diff = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastFetched);

        if(diff < 5){ // fetch data at most once per five minutes
            return Job.Result.SUCCESS;
        }

        // Must be assigned before the fetch steps, since each of them uses this field.
        apiInterface = APIClient.getClient(getContext()).create(APIInterface.class);

        if(getDataItems() == false){
            return broadcastFetchError("Failed to fetch data items.");
        }

        // The 'own' and 'other' modes are fetched in separate steps, and each mode has its own
        // cursor from Utils.getLastUpdated.
        if(getPatients("own") == false){
            return broadcastFetchError("Failed to fetch patients.");
        }

        if(getProducts() == false){
            return broadcastFetchError("Failed to fetch products.");
        }

        if(getForms() == false){
            return broadcastFetchError("Failed to fetch forms.");
        }

        if(getVisits("own") == false){
            return broadcastFetchError("Failed to fetch visits.");
        }

        if(getVillages() == false){
            return broadcastFetchError("Failed to fetch villages.");
        }

        if(getPatients("other") == false){
            return broadcastFetchError("Failed to fetch other patients.");
        }

        if (getVisits("other") == false){
            return broadcastFetchError("Failed to fetch other visits.");
        }

        if(getAdmissions() == false){
            return broadcastFetchError("Failed to fetch admissions.");
        }

        if(getA1cs() == false){
            return broadcastFetchError("Failed to fetch a1cs.");
        }

        if(getUniversalScreenings() == false){
            return broadcastFetchError("Failed to fetch universal screenings.");
        }

        if( getExaminations() == false){
            return broadcastFetchError("Failed to fetch examinations.");
        }

        if( getStocks() == false){
            return broadcastFetchError("Failed to fetch stocks.");
        }

        // Both timestamps are written only after every step has succeeded. A failed run therefore
        // leaves DATA_LAST_FETCHED unchanged, and the next run is not held back by the five-minute
        // check.
        Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());

        Prefs.putLong(Constants.DATA_LAST_FETCHED, System.currentTimeMillis());
        return Job.Result.SUCCESS;
    }

    /**
     * Fetches the reference lists in one unpaged request. Returns true only for a successful HTTP
     * response whose lists were all saved. A non-success status falls through to false, and any
     * exception, including one thrown while saving, is logged and also gives false.
     */
    private boolean getDataItems(){
        Utils.log("getDataItems()");
        // The URL is logged before the blocking execute below. A synchronous call is used because
        // the job already runs off the main thread.
        Call<DataItems> call = apiInterface.getDataItems();
        Utils.log(call.request().url().toString());

        try {
            Response<DataItems> response = call.execute();
            Utils.log("Data items response -> " + response.code());

            if (response.isSuccessful()) {
                DataItems dataItems = response.body();
                saveDataItems(dataItems);
                // Listeners are notified once, under DataItem, after all six lists are saved.
                dataRefreshed(DataItem.class);
                return true;
            }
        }catch (Exception e){
            Utils.logE("Error fetching data items -> " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Saves every entry of the six lists in turn. A null list throws on iteration, which
     * getDataItems catches and reports as a failure; entries saved before that point stay saved.
     */
    private void saveDataItems(DataItems dataItems){
        for (Education education: dataItems.educations){
            education.save();
        }

        for(Housing housing: dataItems.housings){
            housing.save();
        }

        for (Tribe tribe: dataItems.tribes){
            tribe.save();
        }

        for (Region region: dataItems.regions){
            region.save();
        }

        for (Smoking smoking: dataItems.smokings){
            smoking.save();
        }

        for (Diagnosis diagnosis: dataItems.diagnoses){
            diagnosis.save();
        }
    }

    /**
     * Pages through patients of the given mode that changed since the local cursor. The job extra
     * force_patient_refresh replaces the cursor with 0. Returns false on a non-success count or
     * page response, or on any exception.
     */
    private boolean getPatients(String type){
        boolean forceRefresh = getParams().getExtras().getBoolean("force_patient_refresh", false);
        Utils.log("Refresh data items -> getPatients() -> " + forceRefresh + " mode: " + type);

        long lastUpdated = forceRefresh? 0: Utils.getLastUpdated(Patient.class, type);

        try {
            // The count uses the same cursor as the page requests. lastUpdated is not read again
            // while paging, so records saved from earlier pages do not shift the query for later
            // ones.
            Call<DataCount> call = apiInterface.getDataCount("patients", lastUpdated, type);
            Utils.log(call.request().url().toString());

            Response<DataCount> response = call.execute();
            if(response.isSuccessful() == false){
                return false;
            }

            int total = response.body().count;
            // The float cast avoids integer division: 250 records give 2.5, which rounds up to 3
            // pages. A count of 0 gives 0 pages, so the loop is skipped and the method still
            // succeeds.
            double pages = Math.ceil ((float)total/itemsPerPage);
            Utils.log("Getting -> " + total + " pages:  " + pages);

            // Pages are 1-based and requested in order. A failing page stops the loop and returns
            // false, and the pages before it stay saved.
            for(int page=1; page<=pages; page++){
                Call<List<Patient>> patientsCall = apiInterface.getPatients(lastUpdated, page, itemsPerPage, type);
                Utils.log(patientsCall.request().url().toString());

                Response<List<Patient>> patientsResponse = patientsCall.execute();
                if(patientsResponse.isSuccessful() == false){
                    Utils.logE("Error fetching patients -> " + patientsResponse.code());
                    return false;
                }

                Utils.logE("Saving patients -> " + patientsResponse.body().size());
                for(Patient patient: patientsResponse.body()){
                    Utils.log("Saving patient -> " + patient.name);
                    patient.save(false);
                }
                // The app is notified after each page, not once at the end, so listeners hear
                // about each saved page before the next page is requested.
                dataRefreshed(Patient.class);
            }
            Utils.log("Got all patients");

            // Set only after all pages have been saved, including when there were none.
            Prefs.putBoolean(Constants.PATIENT_SUMMARY_REFRESHED_38, true);

        }catch (Exception e) {
            Utils.logE("Error getting patients -> " + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean getVillages(){
        // Villages use the highest local id as their cursor instead of an update timestamp, and
        // the two-argument count request carries no mode.
        long maxId = Utils.getMaxId(Village.class);
        Utils.log("getVillages() -> " + maxId);

        try {
            Call<DataCount> call = apiInterface.getDataCount("villages", maxId);
            Utils.log(call.request().url().toString());

            Response<DataCount> response = call.execute();
            if (!response.isSuccessful()) {
                return false;
            }

            int total = response.body().count;
            double pages = Math.ceil ((float)total/itemsPerPage);
            Utils.log("Getting -> " + total + " pages:  " + pages);

            for(int page=1; page<=pages; page++){
                Call<List<Village>> villageCall = apiInterface.getVillages(maxId, page, itemsPerPage);
                Utils.log(villageCall.request().url().toString());

                Response<List<Village>> villageResponse = villageCall.execute();
                if (!villageResponse.isSuccessful()) {
                    Utils.logE("Error fetching villages -> " + villageResponse.code());
                    return false;
                }

                Utils.logE("Saving villages -> " + villageResponse.body().size());
                for (Village village : villageResponse.body()) {
                    village.save();
                }
                dataRefreshed(Village.class);
            }

        }catch (Exception e){
            Utils.logE("Error getting villages -> "+ e.getMessage());
            return false;
        }

        return true;
    }

    private boolean getVisits(String type){
        Utils.log("Refresh data items -> getVisits() / " + type);
        // Cursor for this mode. Unlike getPatients, there is no forced full refresh.
        long lastUpdated = Utils.getLastUpdated(Visit.class, type);

        try {
            Call<DataCount> call = apiInterface.getDataCount("visits", lastUpdated, type);
            Utils.log(call.request().url().toString());

            Response<DataCount> countResponse = call.execute();
            if(!countResponse.isSuccessful()){
                return false;
            }

            int total = countResponse.body().count;
            double pages = Math.ceil((float)total/itemsPerPage);
            Utils.log("Getting -> " + total + " visits");

            for (int page=1; page <= pages; page++){
                Call<List<Visit>> visitsCall = apiInterface.getVisits(lastUpdated, page, itemsPerPage, type);
                Utils.log(visitsCall.request().url().toString());

                Response<List<Visit>> response = visitsCall.execute();
                if(!response.isSuccessful()){
                    Utils.log("Error fetching visits -> " + response.code());
                    return false;
                }

                for(Visit visit: response.body()){
                    visit.save();
                }

                dataRefreshed(Visit.class);
            }

            Utils.log("Got all visits");

        }catch (Exception e){
            Utils.logE("Error getting visits -> " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Follows the same count-then-page pattern as getVisits, but with a single cursor for all
     * admissions instead of one per mode.
     */
    private boolean getAdmissions(){
        Utils.log("Refresh data items -> getAdmissions()");
        long lastUpdated = Utils.getLastUpdated(Admission.class);

        try {
            // The empty string fills the mode argument of the three-argument count request; the
            // page request for admissions takes no mode.
            Call<DataCount> call = apiInterface.getDataCount("admissions", lastUpdated, "");
            Utils.log(call.request().url().toString());

            Response<DataCount> countResponse = call.execute();
            if(!countResponse.isSuccessful()){
                return false;
            }

            int total = countResponse.body().count;
            double pages = Math.ceil((float)total/itemsPerPage);
            Utils.log("Getting -> " + total + " admissions");

            for (int page=1; page <= pages; page++){
                Call<List<Admission>> admissionsCall = apiInterface.getAdmissions(lastUpdated, page, itemsPerPage);
                Utils.log(admissionsCall.request().url().toString());

                Response<List<Admission>> response = admissionsCall.execute();
                if(!response.isSuccessful()){
                    Utils.log("Error fetching admissions -> " + response.code());
                    return false;
                }

                for(Admission admission: response.body()){
                    admission.save();
                }

                dataRefreshed(Admission.class);
            }

            Utils.log("Got all admissions");

        }catch (Exception e){
            Utils.logE("Error getting admissions -> " + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean getA1cs(){
        Utils.log("Refresh data items -> getA1cs()");
        long lastUpdated = Utils.getLastUpdated(A1C.class);

        try {
            Call<DataCount> countCall = apiInterface.getDataCount("a1cs", lastUpdated, "");
            Utils.log(countCall.request().url().toString());

            Response<DataCount> countResponse = countCall.execute();
            if(!countResponse.isSuccessful()){
                return false;
            }

            int total = countResponse.body().count;
            double pages = Math.ceil((float)total/itemsPerPage);
            Utils.log("Getting -> " + total + " a1cs");

            for (int page=1; page <= pages; page++){
                Call<List<A1C>> a1cCall = apiInterface.getA1Cs(lastUpdated, page, itemsPerPage);
                Utils.log(a1cCall.request().url().toString());

                Response<List<A1C>> response = a1cCall.execute();
                if(!response.isSuccessful()){
                    Utils.log("Error fetching a1cs -> " + response.code());
                    return false;
                }

                for(A1C a1c: response.body()){
                    a1c.save();
                }

                dataRefreshed(A1C.class);
            }

            Utils.log("Got all a1cs");

        }catch (Exception e){
            Utils.logE("Error getting a1cs -> " + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean getUniversalScreenings(){
        Utils.log("Refresh data items -> getUniversalScreenings()");
        long lastUpdated = Utils.getLastUpdated(UniversalScreening.class);

        try {
            Call<DataCount> countCall = apiInterface.getDataCount("universal_screenings", lastUpdated, "");
            Utils.log(countCall.request().url().toString());

            Response<DataCount> countResponse = countCall.execute();
            if(!countResponse.isSuccessful()){ return false; }

            int total = countResponse.body().count;
            double pages = Math.ceil((float)total/itemsPerPage);
            Utils.log("Getting -> " + total + " universal screenings");

            for (int page=1; page <= pages; page++){
                Call<List<UniversalScreening>> screeningCall = apiInterface.getUniversalScreenings(lastUpdated, page, itemsPerPage);
                Utils.log(screeningCall.request().url().toString());

                Response<List<UniversalScreening>> response = screeningCall.execute();
                if(!response.isSuccessful()){
                    Utils.log("Error fetching universal screenings -> " + response.code());
                    return false;
                }

                for(UniversalScreening screening: response.body()){

                    // Looks up a local screening with the same UUID and deletes it, so the server
                    // copy replaces that row instead of sitting beside it as a second one.
                    List<UniversalScreening> existing = UniversalScreening.find(
                            UniversalScreening.class,
                            "UUID = ?",
                            screening.uuid
                    );
                    if(existing.size() > 0){
                        existing.get(0).delete();
                    }

                    // Downloaded screenings are marked synced before saving, so a query for rows
                    // whose status is syncing does not pick them up for upload.
                    screening.syncStatus = "synced";
                    screening.save();
                }

                dataRefreshed(UniversalScreening.class);
            }

            Utils.log("Got all universal screenings");

        }catch (Exception e){
            Utils.logE("Error getting universal screenings -> " + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean getExaminations(){
        Utils.log("Refresh data items -> getExaminations()");
        long lastUpdated = Utils.getLastUpdated(ClinicalExamination.class);

        try {
            Call<DataCount> countCall = apiInterface.getDataCount("clinical_examinations", lastUpdated, "");
            Utils.log(countCall.request().url().toString());

            Response<DataCount> countResponse = countCall.execute();
            if(!countResponse.isSuccessful()){
                return false;
            }

            int total = countResponse.body().count;
            double pages = Math.ceil((float)total/itemsPerPage);
            Utils.log("Getting -> " + total + " examinations");

            for (int page=1; page <= pages; page++){
                Call<List<ClinicalExamination>> examinationCall = apiInterface.getClinicalExaminations(lastUpdated, page, itemsPerPage);
                Utils.log(examinationCall.request().url().toString());

                Response<List<ClinicalExamination>> response = examinationCall.execute();
                if(!response.isSuccessful()){
                    Utils.log("Error fetching a1cs -> " + response.code());
                    return false;
                }

                for(ClinicalExamination examination: response.body()){
                    examination.save();
                }

                dataRefreshed(ClinicalExamination.class);
            }

            Utils.log("Got all examinations");

        }catch (Exception e){
            Utils.logE("Error getting examinations -> " + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean getStocks(){
        Utils.log("Refresh data items -> getStocks()");
        long lastUpdated = Utils.getLastUpdated(Stock.class);

        try {
            Call<DataCount> countCall = apiInterface.getDataCount("stocks", lastUpdated, "");
            Utils.log(countCall.request().url().toString());

            Response<DataCount> countResponse = countCall.execute();
            if(!countResponse.isSuccessful()){
                return false;
            }

            int total = countResponse.body().count;
            double pages = Math.ceil((float)total/itemsPerPage);
            Utils.log("Getting -> " + total + " stocks");

            for (int page=1; page <= pages; page++){
                Call<List<Stock>> stockCall = apiInterface.getStocks(lastUpdated, page, itemsPerPage);
                Utils.log(stockCall.request().url().toString());

                Response<List<Stock>> response = stockCall.execute();
                if(!response.isSuccessful()){
                    Utils.log("Error fetching a1cs -> " + response.code());
                    return false;
                }

                for(Stock stock: response.body()){
                    stock.save();
                }

                dataRefreshed(Stock.class);
            }

            Utils.log("Got all stocks");

        }catch (Exception e){
            Utils.logE("Error getting stocks -> " + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean getForms(){
        Utils.log("Refresh data items -> getForms()");
        try {
            // Forms arrive as a single string body, with no paging or cursor.
            Call<String> formsCall = apiInterface.getForms();
            Utils.log(formsCall.request().url().toString());

            Response<String> response = formsCall.execute();
            if(!response.isSuccessful()){
                Utils.log("Error fetching forms -> " + response.code());
                return false;
            }

            // Overwrites the previous forms string; nothing else in this class reads it.
            Prefs.putString(Constants.SURVEY_FORMS, response.body());

        }catch (Exception e){
            Utils.logE("Error getting forms -> " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Downloads the full product list in one request, with no cursor or paging, and saves every
     * entry. A non-success status or any exception returns false.
     */
    private boolean getProducts(){
        try {
            Call<List<Product>> call = apiInterface.getProducts();

            Response<List<Product>> response = call.execute();
            if (!response.isSuccessful()) {
                return false;
            }

            for (Product product: response.body()){
                product.save();
            }
            dataRefreshed(Product.class);
        }catch (Exception e){
            Utils.logE("Error fetching products -> " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Passes the message to the app singleton and returns FAILURE, which refreshDataItems hands
     * straight back as the job result.
     */
    private Result broadcastFetchError(String message){
        CDiCApp.getInstance(getContext()).dataRefreshError(message);
        return Job.Result.FAILURE;
    }

    /**
     * Every successful step ends here, telling the app singleton which model class has new local
     * data.
     */
    private void dataRefreshed(Class model){
        CDiCApp.getInstance(getContext()).dataRefreshed(model);
    }

}
