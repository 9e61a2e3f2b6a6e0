/*
 * Exercises the UI base classes under Robolectric: the presenter lifecycle of MvpActivity and
 * MvpFragment, StateAdapter with whole-list and per-row state, the binder-driven RecyclerView
 * adapter, and ARouter route checks with a pretreatment service. Nothing draws on its own, so the
 * tests call measure and layout by hand and idle the main looper before reading view holders by
 * adapter position. The nested classes record what the library calls on them in plain lists, and
 * the assertions read those records.
 */
package com.xyz.base.app

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.Binder
import androidx.recyclerview.widget.BinderAdapter
import androidx.recyclerview.widget.Holder
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.getCurrentBinders
import androidx.recyclerview.widget.submitBinders
import androidx.viewbinding.ViewBinding
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.service.PretreatmentService
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.app.adapter.State
import com.xyz.base.app.adapter.StateAdapter
import com.xyz.base.app.adapter.StateHolder
import com.xyz.base.app.module.BaseARouterProvider
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.mvp.IBaseContract
import com.xyz.base.app.mvp.MvpActivity
import com.xyz.base.app.mvp.MvpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiBaseTest {
    /**
     * Appends "model" on release, so the log shows whether and when the model went.
     */
    class Model(private val log: MutableList<String>) : IBaseContract.IModel {
        override fun release() { log += "model" }
    }

    /**
     * The presenter and its model share one log, so a full release reads presenter, then model.
     */
    class Presenter(context: Context, view: IBaseContract.IView, val log: MutableList<String>) :
        BasePresenter<IBaseContract.IView, Model>(context, view, Model(log)) {
        override fun onRelease() { log += "presenter" }
    }

    class ScreenActivity : MvpActivity<Presenter>() {
        val log = mutableListOf<String>()
        override fun createPresenter() = Presenter(this, this, log)
    }

    class PageFragment : MvpFragment<Presenter>(0) {
        val log = mutableListOf<String>()
        /**
         * context is null before the fragment is attached, so an early presenter gets the
         * application.
         */
        override fun createPresenter() = Presenter(context ?: RuntimeEnvironment.getApplication(), this, log)
        /**
         * Builds its view in code, so nothing is inflated.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
            FrameLayout(inflater.context)
    }

    @Test
    fun mvpActivityAndFragment() {
        val controller = Robolectric.buildActivity(ScreenActivity::class.java).setup()
        val activity = controller.get()
        assertSame(activity.presenter, activity.presenter)
        val fragment = PageFragment()
        // Taken before add(), so it is built with the application context.
        val early = fragment.presenter
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // the view's presenter replaces the one made before the view, which is released
        val first = fragment.presenter
        assertNotSame(early, first)
        // Both presenters write to the fragment's one log; these two entries are the early
        // presenter's release.
        assertEquals(listOf("presenter", "model"), fragment.log)
        assertSame(first, fragment.presenter)
        // Detach destroys the fragment's view and attach creates a new one, which brings a new
        // presenter.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertNotSame(first, fragment.presenter)
        // Tearing the activity down releases its presenter, then its model.
        controller.pause().stop().destroy()
        assertEquals(listOf("presenter", "model"), activity.log)
    }

    /**
     * bind writes "data position/count", e.g. "d 2/3" for the third of three rows; onState records
     * each delivered mode, so a missing key shows as "null".
     */
    class ItemHolder(view: TextView) : StateHolder<String>(view) {
        val states = mutableListOf<String>()
        override fun bind(data: String, position: Int, count: Int) { (itemView as TextView).text = "$data $position/$count" }
        override fun onState(state: State) { states += state.bundle.getString("mode").toString() }
    }

    @Test
    fun stateAdapter() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(recycler)
        // The factory's second argument goes unused; every row gets an ItemHolder.
        val adapter = StateAdapter(listOf("a", "b"), { parent, _ -> ItemHolder(TextView(parent.context)) })
        recycler.adapter = adapter
        // Lets the posted first layout bind rows a and b.
        shadowOf(Looper.getMainLooper()).idle()
        // Data goes a,b to a,b,c, then to b,c once position 0 is removed.
        adapter.notifyAdd("c")
        adapter.notifyRemove(0)
        assertEquals(listOf("b", "c"), adapter.data)
        // Has no position, so it is stored for the whole list; the pair becomes a Bundle read back
        // through state.bundle.
        adapter.setState("mode" to "dark")
        adapter.notifyAdd("d")
        // Called by hand because Robolectric never lays out on its own; 1000 is passed as a raw
        // MeasureSpec, so its mode is UNSPECIFIED.
        recycler.measure(1000, 1000); recycler.layout(0, 0, 1000, 1000)
        shadowOf(Looper.getMainLooper()).idle()
        // The casts fail if any row lacks a holder, so this also checks that all three are laid
        // out.
        val holders = (0 until 3).map { recycler.findViewHolderForAdapterPosition(it) as ItemHolder }
        // the global state reaches existing and later items
        assertTrue(holders.all { it.state?.bundle?.getString("mode") == "dark" })
        assertEquals("d 2/3", (holders[2].itemView as TextView).text.toString())
        // Deliveries counted before row 1 is given the value it already shows.
        val before = holders[1].states.size
        adapter.setState(1, "mode" to "dark")
        shadowOf(Looper.getMainLooper()).idle()
        recycler.layout(0, 0, 1000, 1000)
        // Setting "dark" again on a row that already shows "dark" delivers nothing.
        assertEquals(before, holders[1].states.size)
        adapter.setState(1, "mode" to "light")
        recycler.measure(1000, 1000); recycler.layout(0, 0, 1000, 1000)
        assertEquals("light", (recycler.findViewHolderForAdapterPosition(1) as ItemHolder).states.last())
        var clicked: RecyclerView.ViewHolder? = null
        adapter.setOnHolderClickListener(object : StateAdapter.OnHolderClickListener {
            override fun onClick(holder: RecyclerView.ViewHolder) { clicked = holder }
        })
        holders[0].itemView.performClick()
        assertSame(holders[0], clicked)
        // a global state reaches rows already shown; removing the last row drops its own state
        val typed = StateAdapter(listOf("x", "y", "z"), { parent, _ -> ItemHolder(TextView(parent.context)) }, { _, _ -> 7 })
        recycler.adapter = typed
        recycler.measure(1000, 1000); recycler.layout(0, 0, 1000, 1000)
        // Set after the rows are on screen; idle and layout then deliver night to all three.
        typed.setState("mode" to "night")
        shadowOf(Looper.getMainLooper()).idle()
        recycler.layout(0, 0, 1000, 1000)
        assertTrue((0 until 3).all { (recycler.findViewHolderForAdapterPosition(it) as ItemHolder).states.last() == "night" })
        // Row 2 gets its own light and is then removed; w takes position 2 and must show the
        // global night.
        typed.setState(2, "mode" to "light")
        typed.notifyRemove(2)
        typed.notifyAdd("w")
        recycler.measure(1000, 1000); recycler.layout(0, 0, 1000, 1000)
        assertEquals("night", (recycler.findViewHolderForAdapterPosition(2) as ItemHolder).state?.bundle?.getString("mode"))
        // clear() drops the rows' own states, so a new row does not take over the old one's
        typed.setState(0, "mode" to "light")
        // clear empties the data; v then takes position 0, where row x had its own light.
        typed.clear()
        typed.notifyAdd("v")
        recycler.measure(1000, 1000); recycler.layout(0, 0, 1000, 1000)
        assertEquals("night", (recycler.findViewHolderForAdapterPosition(0) as ItemHolder).state?.bundle?.getString("mode"))
    }

    class TextBinding(private val view: TextView) : ViewBinding {
        override fun getRoot(): View = view
        companion object {
            @JvmStatic
            fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) = TextBinding(TextView(inflater.context))
        }
    }

    /**
     * Same shape with a FrameLayout root, so its rows have a view class the test can check.
     */
    class FrameBinding(private val view: FrameLayout) : ViewBinding {
        override fun getRoot(): View = view
        companion object {
            @JvmStatic
            fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) = FrameBinding(FrameLayout(inflater.context))
        }
    }

    /**
     * sameContents compares text, so two items with equal text count as unchanged; bind and attach
     * are written to the log.
     */
    class TextItem(val text: String, val log: MutableList<String>) : Binder<TextBinding> {
        override fun onBind(holder: Holder<TextBinding>) { (holder.binding.root as TextView).text = text; log += "bind $text" }
        override fun onAttached(holder: Holder<TextBinding>) { log += "attach $text" }
        override fun sameContents(newItem: Binder<TextBinding>) = (newItem as TextItem).text == text
    }

    /**
     * open, so the test can pass an anonymous subclass that names no binding type itself.
     */
    open class FrameItem : Binder<FrameBinding> {
        override fun onBind(holder: Holder<FrameBinding>) {}
        override fun sameContents(newItem: Binder<FrameBinding>) = true
    }

    @Test
    fun binderAdapter() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(recycler)
        val log = mutableListOf<String>()
        // the middle binder gets its binding type from its base class
        val items = listOf(TextItem("one", log), object : FrameItem() {}, TextItem("two", log))
        // The RecyclerView has no adapter yet; submitBinders sets one, read back on the next line.
        recycler.submitBinders(items)
        val adapter = recycler.adapter
        shadowOf(Looper.getMainLooper()).idle()
        recycler.measure(1000, 1000); recycler.layout(0, 0, 1000, 1000)
        // After the looper has run, the current list is the submitted one, in order.
        assertEquals(items, recycler.getCurrentBinders())
        assertEquals(adapter!!.getItemViewType(0), adapter.getItemViewType(2))
        assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(1))
        // The anonymous subclass still got FrameBinding's FrameLayout root.
        assertTrue(recycler.findViewHolderForAdapterPosition(1)!!.itemView is FrameLayout)
        // containsAll asks only for these entries, not their order or count.
        assertTrue(log.containsAll(listOf("bind one", "bind two", "attach one")))
        // The new list is applied later, so the loop idles until one binder is left or five
        // seconds pass.
        recycler.submitBinders(listOf(TextItem("one", log)))
        val end = System.currentTimeMillis() + 5000
        while (recycler.getCurrentBinders()!!.size != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertSame(adapter, recycler.adapter)
        assertEquals(1, recycler.getCurrentBinders()!!.size)
    }

    /**
     * Says no only for /test/blocked, and yes for other paths and a null postcard. onInit stores
     * the context the BaseARouterProvider holds, not the argument, so the test can check the base
     * class has one by then.
     */
    class RejectingPretreatment : BaseARouterProvider(), PretreatmentService {
        var initContext: Context? = null
        override fun onInit(context: Context) { initContext = this.context }
        override fun onPretreatment(context: Context?, postcard: Postcard?) = postcard?.path != "/test/blocked"
    }

    @Test
    fun aRouterRoutes() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        ARouter.init(app)
        val router = ARouter.getInstance()
        // Adds a route group by hand, so the routes exist without any annotated classes.
        router.addRouteGroup(IRouteGroup { atlas ->
            atlas["/test/page"] = RouteMeta.build(RouteType.ACTIVITY, ScreenActivity::class.java, "/test/page", "test", null, -1, 0)
            atlas["/test/blocked"] = RouteMeta.build(RouteType.ACTIVITY, ScreenActivity::class.java, "/test/blocked", "test", null, -1, 0)
            atlas["/test/pretreatment"] = RouteMeta.build(RouteType.PROVIDER, RejectingPretreatment::class.java, "/test/pretreatment", "test", null, -1, 0)
        })
        val context = RuntimeEnvironment.getApplication()
        // These checks run before any pretreatment service is registered.
        assertTrue(router.isRouteExist(context, "/test/page"))
        assertFalse(router.isRouteExist(context, "/test/unknown"))
        // a pretreatment service that rejects makes a route absent
        val warehouse = Class.forName("com.alibaba.android.arouter.core.Warehouse")
        @Suppress("UNCHECKED_CAST")
        val providers = warehouse.getDeclaredField("providersIndex").apply { isAccessible = true }.get(null)
            as MutableMap<String, RouteMeta>
        providers[PretreatmentService::class.java.name] = RouteMeta.build(RouteType.PROVIDER,
            RejectingPretreatment::class.java, "/test/pretreatment", "test", null, -1, 0)
        assertFalse(router.isRouteExist(context, "/test/blocked"))
        assertTrue(router.isRouteExist(context, "/test/page"))
        // Lookup by interface class returns that provider, set up with the application context.
        val service = router.navigation(PretreatmentService::class.java) as RejectingPretreatment
        assertSame(context, service.initContext)
    }
}
