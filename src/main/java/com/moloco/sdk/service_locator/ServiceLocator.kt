/*
 * Wires the SDK's services together as a process-wide registry, grouped by area into nested
 * objects. Most services are lazy singletons: each is built on its first read and then shared. The
 * create functions hand out a new object on every call, but that object still reuses the shared
 * singletons. Each service that takes a Context reads appContext, so applicationContext() must be
 * able to supply one before the first such read. Groups depend on each other by reading each
 * other's properties; for example, the init repository pulls in the lifecycle, session and user
 * tracking services and the shared HTTP client.
 */
package com.moloco.sdk.service_locator

import android.app.ActivityManager
import android.content.Context
import com.moloco.sdk.Init
import com.moloco.sdk.internal.Preferences
import com.moloco.sdk.internal.PreferencesImpl
import com.moloco.sdk.internal.SdkInstance
import com.moloco.sdk.internal.SdkInstanceImpl
import com.moloco.sdk.internal.android_context.applicationContext
import com.moloco.sdk.internal.error.ErrorReporter
import com.moloco.sdk.internal.error.ErrorReporterImpl
import com.moloco.sdk.internal.error.api.ErrorReportingClient
import com.moloco.sdk.internal.error.crash.CrashHandler
import com.moloco.sdk.internal.error.crash.CrashReporter
import com.moloco.sdk.internal.error.crash.CrashReporterImpl
import com.moloco.sdk.internal.error.crash.filters.DefaultCrashFilter
import com.moloco.sdk.internal.scheduling.dispatcherProvider
import com.moloco.sdk.internal.services.AppServices
import com.moloco.sdk.internal.services.AppServicesImpl
import com.moloco.sdk.internal.services.BridgeService
import com.moloco.sdk.internal.services.BridgeServiceImpl
import com.moloco.sdk.internal.services.ClockService
import com.moloco.sdk.internal.services.ClockServiceImpl
import com.moloco.sdk.internal.services.CoreService
import com.moloco.sdk.internal.services.CoreServiceImpl
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.DeviceInfoServiceImpl
import com.moloco.sdk.internal.services.LifecycleService
import com.moloco.sdk.internal.services.LifecycleServiceImpl
import com.moloco.sdk.internal.services.NetworkService
import com.moloco.sdk.internal.services.NetworkServiceImpl
import com.moloco.sdk.internal.services.PlatformService
import com.moloco.sdk.internal.services.PlatformServiceImpl
import com.moloco.sdk.internal.services.SessionService
import com.moloco.sdk.internal.services.SessionServiceImpl
import com.moloco.sdk.internal.services.SingleObserverBackgroundThenForegroundAnalyticsListener
import com.moloco.sdk.internal.services.StorageService
import com.moloco.sdk.internal.services.StorageServiceImpl
import com.moloco.sdk.internal.services.TimerService
import com.moloco.sdk.internal.services.TimerServiceImpl
import com.moloco.sdk.internal.services.TransportService
import com.moloco.sdk.internal.services.TransportServiceImpl
import com.moloco.sdk.internal.services.WebViewService
import com.moloco.sdk.internal.services.WebViewServiceImpl
import com.moloco.sdk.internal.services.analytics.AnalyticsService
import com.moloco.sdk.internal.services.analytics.AnalyticsServiceImpl
import com.moloco.sdk.internal.services.config.ConfigService
import com.moloco.sdk.internal.services.config.ConfigServiceImpl
import com.moloco.sdk.internal.services.events.EventServiceImpl
import com.moloco.sdk.internal.services.init.InitCache
import com.moloco.sdk.internal.services.init.InitRepository
import com.moloco.sdk.internal.services.init.InitRepositoryImpl
import com.moloco.sdk.internal.services.init.InitService
import com.moloco.sdk.internal.services.init.InitServiceImpl
import com.moloco.sdk.internal.services.init.InitTracker
import com.moloco.sdk.internal.services.init.InitTrackerImpl
import com.moloco.sdk.internal.services.proto.ProtoCodec
import com.moloco.sdk.internal.services.proto.ProtoCodecImpl
import com.moloco.sdk.internal.services.usertracker.UsageTracker
import com.moloco.sdk.internal.services.usertracker.UsageTrackerImpl
import com.moloco.sdk.internal.services.usertracker.UserTracker
import com.moloco.sdk.internal.services.usertracker.UserTrackerImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.internal.services.usertracker.UserTrackerServiceImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.AdRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.HttpAdapter
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.HttpAdapterImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.Sink
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.SinkImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaCache
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaCacheImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaSession
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaSessionImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.newAdRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.EventService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.EventTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.EventTrackerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentTransportClient
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentTransportClientImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentTransportStore
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentTransportStoreImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.persistentHttpClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Each nested object is initialized only when it is first touched. Each lazy property uses
 * Kotlin's default synchronized mode, so concurrent first reads still build only one instance.
 * Initializers read across groups, so a new dependency must not lead back to a property that is
 * still being built; if it did, that initializer would run again recursively on the same thread.
 */
@Suppress("TooManyFunctions")
object ServiceLocator {

    /**
     * This is a getter, not a stored value: applicationContext() is called again on every read
     * rather than captured once.
     */
    val appContext: Context get() = applicationContext()

    object AdRendererLocator {
        // Returns a fresh renderer on each call, but every renderer shares the singleton media
        // cache and error reporter.
        fun createAdRenderer(): AdRenderer {
            return newAdRenderer(
                MediaLocator.mediaCache,
                AnalyticsLocator.errorReporter,
            )
        }
    }

    /**
     * Analytics services.
     */
    object AnalyticsLocator {
        val analytics: AnalyticsService by lazy {
            AnalyticsServiceImpl(appContext)
        }

        val appServices: AppServices by lazy {
            AppServicesImpl(appContext)
        }

        /**
         * Builds its own ErrorReportingClient, and the crash reporter builds another, so the two
         * reporters never share a client object. Reading this first also creates the config
         * service and the device info service if they do not exist yet.
         */
        val errorReporter: ErrorReporter by lazy {
            ErrorReporterImpl(
                ConfigLocator.config,
                ErrorReportingClient(PlatformLocator.deviceInfo, persistentHttpClient()),
            )
        }

        /**
         * Wraps the same analytics singleton defined above, so reading this also creates analytics
         * and device info if they are not built yet.
         */
        val analyticsListener by lazy {
            SingleObserverBackgroundThenForegroundAnalyticsListener(
                analytics,
                PlatformLocator.deviceInfo,
            )
        }
    }

    object ConfigLocator {
        /**
         * Read by errorReporter when it is created, so the config service exists before any error
         * reporting does.
         */
        val config: ConfigService by lazy {
            ConfigServiceImpl()
        }
    }

    /**
     * Crash services.
     */
    object CrashLocator {
        /**
         * The crash handler gets a list holding the single DefaultCrashFilter. Its reporting
         * client is separate from the one inside errorReporter.
         */
        val crashReporter: CrashReporter by lazy {
            CrashReporterImpl(
                CrashHandler(
                    listOf(DefaultCrashFilter()),
                    ErrorReportingClient(
                        PlatformLocator.deviceInfo,
                        persistentHttpClient(),
                    ),
                ),
            )
        }
    }

    /**
     * Core services.
     */
    object CoreServicesLocator {
        val coreService: CoreService by lazy {
            CoreServiceImpl(appContext)
        }

        val sessionService: SessionService by lazy {
            SessionServiceImpl()
        }

        /**
         * One lifecycle instance is shared by initRepository, transport and every event service,
         * so all of them observe the same lifecycle object.
         */
        val lifecycleService: LifecycleService by lazy {
            LifecycleServiceImpl()
        }

        val networkService: NetworkService by lazy {
            NetworkServiceImpl(appContext)
        }

        val clockService: ClockService by lazy {
            ClockServiceImpl(appContext)
        }

        val timerService: TimerService by lazy {
            TimerServiceImpl()
        }

        val storageService: StorageService by lazy {
            StorageServiceImpl(appContext)
        }
    }

    /**
     * Initialization services
     */
    object InitLocator {

        @Volatile
        private var sdk: SdkInstance? = null

        /**
         * Takes the shared Ktor client from NetworkLocator and the singleton userTracker, so the
         * init request and the event services use one UserTracker instance.
         */
        val initRepository: InitRepository by lazy {
            InitRepositoryImpl(
                CoreServicesLocator.lifecycleService,
                CoreServicesLocator.sessionService,
                EventsLocator.userTracker,
                "3.9.0",
                "https://sdkapi.example/v2/init",
                3_000L,
                NetworkLocator.httpClient,
            )
        }

        /**
         * Init results are cached in a private SharedPreferences file. The coroutine scope runs on
         * the IO dispatcher with a SupervisorJob, so one failing child coroutine does not cancel
         * its siblings or the scope.
         */
        val initService: InitService by lazy {
            InitServiceImpl(
                initRepository,
                InitCache.create(
                    appContext.getSharedPreferences(
                        "moloco_sdk_init_cache",
                        Context.MODE_PRIVATE,
                    ),
                ),
                CoroutineScope(
                    dispatcherProvider().io + SupervisorJob(),
                ),
            )
        }

        /**
         * Sends through persistentHttpClient() rather than the shared Ktor client that
         * initRepository uses.
         */
        val initTracker: InitTracker by lazy {
            InitTrackerImpl(
                "https://sdkopmetrics.example/v1/tracking/init",
                persistentHttpClient(),
            )
        }

        // Built once from the first init response; later calls return the same instance.
        fun getOrCreateSdk(initResponse: Init.SDKInitResponse): SdkInstance {
            // Double-checked locking: the first check skips the lock once sdk is set, and the
            // second check, under the lock, stops two threads that both saw null from each
            // building an instance. An initResponse passed after the first build is ignored.
            // Building the instance creates two EventService objects: one handed straight to
            // SdkInstanceImpl and one held inside the bridge.
            return sdk ?: synchronized(this) {
                sdk ?: SdkInstanceImpl(
                    initResponse,
                    EventsLocator.createEventService(),
                    PlatformLocator.createBridge(),
                ).also { sdk = it }
            }
        }
    }

    object MediaLocator {
        val mediaSession: MediaSession by lazy {
            MediaSessionImpl(appContext)
        }

        /**
         * Every renderer from createAdRenderer shares this one cache.
         */
        val mediaCache: MediaCache by lazy {
            MediaCacheImpl(appContext)
        }
    }

    /**
     * Platform services.
     */
    object PlatformLocator {
        /**
         * Fetched from the application context once, then kept for the life of the process.
         */
        val activityManager: ActivityManager by lazy {
            appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        }

        val deviceInfo: DeviceInfoService by lazy {
            DeviceInfoServiceImpl(appContext)
        }

        val protoCodec: ProtoCodec by lazy {
            ProtoCodecImpl()
        }

        val platformServices: PlatformService by lazy {
            PlatformServiceImpl(appContext)
        }

        val preferences: Preferences by lazy {
            PreferencesImpl(appContext)
        }

        /**
         * Each call makes a new bridge with its own HTTP adapter and its own event service. The
         * services behind that event service are still the shared singletons.
         */
        fun createBridge(): BridgeService = BridgeServiceImpl(
            createHttpAdapter(),
            EventsLocator.createEventService(),
        )

        fun createHttpAdapter(): HttpAdapter {
            return HttpAdapterImpl(appContext)
        }

        /**
         * Returns a new sink on every call, and nothing here keeps a reference to it.
         */
        fun createSink(): Sink {
            return SinkImpl()
        }
    }

    /**
     * Network services.
     */
    object NetworkLocator {
        /**
         * HttpClient() with no engine argument lets Ktor choose the engine found on the classpath.
         * initRepository uses this single instance.
         */
        val httpClient: HttpClient by lazy {
            HttpClient()
        }

        /**
         * Shares lifecycleService with the init repository and the event services.
         */
        val transport: TransportService by lazy {
            TransportServiceImpl(appContext, CoreServicesLocator.lifecycleService)
        }

        val persistentTransportClient: PersistentTransportClient by lazy {
            PersistentTransportClientImpl(appContext)
        }

        /**
         * Built independently of persistentTransportClient; neither object is passed to the other
         * here.
         */
        val persistentTransportStore: PersistentTransportStore by lazy {
            PersistentTransportStoreImpl(appContext)
        }
    }

    /**
     * WebView services.
     */
    object WebViewLocator {
        val webView: WebViewService by lazy {
            WebViewServiceImpl(appContext)
        }
    }

    /**
     * Event services.
     */
    object EventsLocator {

        // Creation Functions
        fun createEventService(): EventService = EventServiceImpl(
            CoreServicesLocator.sessionService,
            NetworkLocator.transport,
            CoreServicesLocator.lifecycleService,
            CoreServicesLocator.storageService,
            userTracker,
            PlatformLocator.platformServices,
            PlatformLocator.protoCodec,
            eventTracker,
            "3.9.0",
        )

        /**
         * Returns a new UserTrackerServiceImpl on each call, which is a different object from the
         * userTracker singleton below.
         */
        fun createUserTracker(): UserTrackerService {
            return UserTrackerServiceImpl()
        }

        // Public Services
        val usageTracker: UsageTracker by lazy {
            UsageTrackerImpl()
        }

        /**
         * The one UserTracker that is handed to initRepository and to every event service.
         */
        val userTracker: UserTracker by lazy {
            UserTrackerImpl()
        }

        /**
         * Every event service that createEventService builds shares this tracker, even though the
         * event service itself is new on each call.
         */
        val eventTracker: EventTracker by lazy {
            EventTrackerImpl()
        }
    }
}
