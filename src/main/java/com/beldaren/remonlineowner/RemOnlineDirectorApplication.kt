/*
 * Sets up logging, Firebase and Intercom when the process starts, then builds the data layer:
 * settings storage, two Retrofit services on one base URL, the Room database, the filter and main
 * repositories, and the ViewModel factory. The token service uses a plain client. The main
 * service's OkHttp client adds an interceptor and an authenticator that both read
 * settingsDataSource, and the authenticator also holds the token service. The three lateinit
 * fields are set only in onCreate, so reading one before onCreate runs throws.
 */
package com.beldaren.remonlineowner

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.beldaren.remonlineowner.model.repositories.FilterRepository
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.repositories.Repository
import com.beldaren.remonlineowner.model.sources.local.AppDatabase
import com.beldaren.remonlineowner.model.sources.local.FilterDataSource
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.RemAuthInterceptor
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.RemOnlineService
import com.beldaren.remonlineowner.model.sources.remote.RemTokenService
import com.beldaren.remonlineowner.model.sources.remote.RemoteDataSource
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import com.beldaren.remonlineowner.model.usecaes.ReviewsUseCase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import io.intercom.android.sdk.Intercom
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * Creates the app's single instances and hands them to the screens through [viewModelFactory].
 */
class RemOnlineDirectorApplication : Application() {

    /**
     * Set in onCreate; the same instance goes to the interceptor, the authenticator, the
     * repository and the factory.
     */
    lateinit var settingsDataSource: SettingsDataSource
    lateinit var repository: IRepository
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate() {
        super.onCreate()
        // Planting only when no tree exists keeps a repeated call from adding a second tree and
        // logging each line twice.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())

        // Firebase is configured by hand from string resources, and only when no app exists yet,
        // so it is never initialized twice.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(
            this, FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id))
                .setApiKey(getString(R.string.google_api_key))
                .setProjectId(getString(R.string.project_id))
                .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                .build()
        )
        Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id))

        settingsDataSource = SettingsDataSource(this)
        // The server's address: the string resource, unless the setting names another one
        val baseUrl = System.getProperty(API_URL_SETTING) ?: getString(R.string.api_url)
        // Token calls use a client with no interceptor or authenticator, so a refresh started from
        // the authenticator does not pass back through it.
        val tokenService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RemTokenService::class.java)
        val client = OkHttpClient.Builder()
            .addInterceptor(RemAuthInterceptor(settingsDataSource))
            .authenticator(RemAuthenticator(settingsDataSource, tokenService, this))
            .build()
        val service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RemOnlineService::class.java)
        val database = Room.databaseBuilder(this, AppDatabase::class.java, "owner.db").build()

        val filterRepository = FilterRepository(FilterDataSource(this))
        repository = Repository(
            RemoteDataSource(service, settingsDataSource),
            settingsDataSource,
            filterRepository,
            database.employeesDao()
        )
        // ViewModelFactory gives each constructor parameter the first item in this list that is an
        // instance of its type. Two items that share a type therefore resolve to the earlier one.
        viewModelFactory = ViewModelFactory(
            listOf(
                repository,
                settingsDataSource,
                FilterUseCase(filterRepository, repository),
                ReviewsUseCase(repository)
            )
        )
    }

    companion object {
        /** System property naming the API's base URL, e.g. http://127.0.0.1:8080/api/ */
        const val API_URL_SETTING = "api.url"
    }
}
