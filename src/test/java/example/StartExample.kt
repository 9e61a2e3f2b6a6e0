/*
 * Prints one line per service call so each backend answer can be read end to end; nothing is
 * asserted, and show() turns any error into a "refused" line instead of failing the test.
 */
package example

import com.xyz.base.TestHost
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.reporter.api.otaPut
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric hosts the library, TestHost starts the stand-in backend and both content
 * providers, then one call of each backend service runs and its answer is printed.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * runCatching also catches errors, so one failing call still lets the following calls run.
     */
    private fun show(name: String, call: () -> Any?) {
        val text = runCatching { call() }.fold({ gson.toJson(it) }, { "refused: ${it.message}" })
        println("$name -> $text")
    }

    /**
     * Initialized at construction, before run() first calls show.
     */
    private val gson = com.google.gson.Gson()

    @Test
    fun run() {
        // Must come before any ServiceProvider call, so the requests get answers.
        TestHost.start()
        // blockingFirst waits for the first item; an empty or failing answer throws and is printed
        // as refused.
        show("auth.stbLogin(LIVE)") { ServiceProvider.getAuthService().stbLogin("LIVE").blockingFirst() }
        show("auth.helpConfig(wifi, LIVE)") { ServiceProvider.getAuthService().helpConfig("wifi", "LIVE").blockingFirst() }
        show("live.getChannelList(news, page 1 of 2)") {
            ServiceProvider.getLiveService().getChannelList("t0k", 7, "news", "LIVE", 1, 2, "").blockingFirst()
        }
        show("epg.screen(KIDS)") { ServiceProvider.getEpgService().screen("KIDS").blockingFirst() }
        show("mobile.getMobileVodUrl") {
            ServiceProvider.getMobileService().getMobileVodUrl("http://media.example/v/1.mp4", "").blockingFirst()
        }
        show("download.dispatch") {
            ServiceProvider.getDownloadService().dispatch("http://files.example/app.apk", "0A0B0C", "NONE", "box", "")
                .blockingFirst()
        }
        show("locate.getIpInfo") { ServiceProvider.getLocateService().ipInfo.blockingFirst() }
        show("device.getAuthPackages") { ServiceProvider.getDeviceService().getAuthPackages().blockingFirst() }
        show("reporter.otaPut") { ServiceProvider.getReporterService().otaPut(1, "1.0", "1.1", 0).blockingFirst() }
        show("product.getProducts(VOD)") { ServiceProvider.getProductService().getProducts("VOD").blockingFirst() }
    }
}
