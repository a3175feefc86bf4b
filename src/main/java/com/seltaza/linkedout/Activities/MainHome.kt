/*
 * Home screen showing the signed-in user's events for one month. onCreate sends a user who is not
 * signed in to sign-in and one who has not seen onboarding to onboarding; otherwise it builds the
 * toolbar, the drawer and the event list. getEvents keeps one Firestore snapshot listener on the
 * chosen month's events under users/<email>/Events and refills the shared events and eventsId
 * lists that the adapter and the row click handler both read. checkMonthEvent and addMonthEvent
 * keep a placeholder event named after the current month, with the last month handled remembered
 * in preferences. The activity also gets ForceUpdateChecker callbacks and answers them with a
 * blocking dialog or a notification shown at most once a day.
 */
package com.seltaza.linkedout.Activities

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.shape.ShapeType
import co.mobiwise.materialintro.view.MaterialIntroView

import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.seltaza.linkedout.Adapter.DrawerAdapter
import com.seltaza.linkedout.Adapter.EventListAdapter
import com.seltaza.linkedout.ForceUpdateChecker
import com.seltaza.linkedout.Helper.CircleTransform
import com.seltaza.linkedout.Helper.ClickListener
import com.seltaza.linkedout.Helper.DrawerModel
import com.seltaza.linkedout.Helper.Events
import com.seltaza.linkedout.Helper.RecyclerTouchListener
import com.seltaza.linkedout.Helper.SyncCalendarEvents
import com.seltaza.linkedout.R
import com.squareup.picasso.Picasso

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Receives both update callbacks from ForceUpdateChecker. Most view fields stay null when onCreate
 * redirects, because the layout is only inflated for a signed-in user with an email.
 */
class MainHome : AppCompatActivity(), ForceUpdateChecker.OnUpdateNeededListener, ForceUpdateChecker.OnUpdateNotificationListener {
    internal var user: FirebaseUser? = null
    var eventRecycler: RecyclerView? = null
    private var mNavigationDrawerItemTitles: Array<String>? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var mDrawerList: ListView? = null
    /**
     * Parallel to eventsId: index i here and index i there describe the same Firestore document,
     * because getEvents clears and appends to both lists together.
     */
    var events: MutableList<Events>? = mutableListOf()
    var eventsId: MutableList<String>? = mutableListOf()
    var layoutManager: LinearLayoutManager? = null
    var adapter: EventListAdapter? = null
    var fab: CardView? = null
    var searchFab: FloatingActionButton? = null
    var toolbar: Toolbar? = null
    var mDrawerToggle: ActionBarDrawerToggle? = null
    var noEventsLayout: LinearLayout? = null
    var progress: ProgressBar? = null
    var homeLayout: ConstraintLayout? = null
    /**
     * Holds the single active snapshot listener. getEvents replaces it on each month change, and
     * onDestroy and sign-out remove it.
     */
    var listener: ListenerRegistration? = null
    var monthEvent: TextView? = null

    override fun onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (mDrawerLayout?.isDrawerOpen(GravityCompat.START)!!) {
            mDrawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Removing the registration stops snapshot callbacks from touching the views of a
        // destroyed activity.
        listener?.remove()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else if (!getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE).getBoolean("onboard_viewed", false)) {
            startActivity(Intent(this, OnBoardingActivity::class.java))
            finish()
            return
        }
        // The layout and listeners are set up only for a signed-in, onboarded user with an email.
        // Otherwise the redirect above takes over.
        if (user != null && user?.email != null) {
            setContentView(R.layout.activity_main_home)
            // Registers this activity as the listener for both update callbacks before the check
            // starts.
            ForceUpdateChecker.with(this).onUpdateNeeded(this, this).check()
            fab = findViewById<CardView>(R.id.addEventsFab)
            fab?.setOnClickListener {
                startActivity(Intent(this, AddEventsActivity::class.java))
            }
            searchFab = findViewById<FloatingActionButton>(R.id.searchEventsFab)
            searchFab?.setOnClickListener {
                startActivity(Intent(this, SearchActivity::class.java))
            }
            eventRecycler = findViewById<RecyclerView>(R.id.eventRecycler)
            layoutManager = LinearLayoutManager(this)
            // The adapter gets the same list instance that getEvents clears and refills, so
            // notifyDataSetChanged is enough to show new data without a new adapter.
            adapter = EventListAdapter(this, events)
            eventRecycler?.adapter = adapter
            eventRecycler?.layoutManager = layoutManager
            // The vibrator is fetched once and captured by the long-click handler below.
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            eventRecycler!!.addOnItemTouchListener(RecyclerTouchListener(this, eventRecycler, object : ClickListener {
                override fun onLongClick(view: View?, position: Int) {
                    // A 50 ms one-shot pulse gives feedback on long press. Long press does not
                    // open the event. VibrationEffect exists from API 26 only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(50)
                    }
                }

                override fun onClick(view: View?, position: Int) {
                    // The adapter puts a header at position 0, so row p shows events[p - 1], whose
                    // id is eventsId[p - 1]. The header, or NO_POSITION (-1), opens nothing.
                    val i = position - 1
                    if (i < 0) return
                    startActivity(Intent(this@MainHome, EventContactActivity::class.java)
                            .putExtra("event", events!![i].name)
                            .putExtra("event_id", eventsId!![i])
                            .putExtra("contact_count", events!![i].contacts_count)
                            .putExtra("start_date", events!![i].start_date))
                }
            }))
            noEventsLayout = findViewById<LinearLayout>(R.id.noEventsLayout)
            // Stays hidden until a snapshot arrives. getEvents shows it only when the month has no
            // events.
            noEventsLayout?.visibility = View.GONE
            monthEvent = findViewById<TextView>(R.id.monthEvent)
            // Spotlights the month label after a 900 ms delay, with the hint keyed by the usage id
            // "month_event".
            MaterialIntroView.Builder(this)
                    .enableDotAnimation(true)
                    .enableIcon(false)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.ALL)
                    .setDelayMillis(900)
                    .enableFadeAnimation(true)
                    .performClick(true)
                    .setInfoTextSize(16)
                    .setInfoText("Hey, Click here to change month.")
                    .setShape(ShapeType.CIRCLE)
                    .setTarget(monthEvent)
                    .setUsageId("month_event")
                    .show()
            progress = findViewById(R.id.eventProgress)
            // Shown by getEvents when a query starts and hidden again when its first result or
            // error arrives.
            progress?.visibility = View.INVISIBLE
            homeLayout = findViewById<ConstraintLayout>(R.id.homeLayout)
            //Navigation Drawer Code
            mNavigationDrawerItemTitles = this.resources.getStringArray(R.array.navigation_drawer_items_array)
            mDrawerLayout = findViewById(R.id.drawer_layout)
            mDrawerList = findViewById<ListView>(R.id.leftDrawer)
            // Must run before setupDrawerToggle, which passes the toolbar field to the toggle.
            setupToolbar()
            // The drawer header added below takes list position 0, so these four items sit at
            // positions 1 to 4, and selectItem matches on that order. The plan label is read from
            // preferences once, when the screen is created, with BASIC as the default.
            val drawerItem = arrayOf(DrawerModel(R.drawable.ic_feedback, "Feedback"), DrawerModel(R.drawable.ic_invite, "Invite Friends"), DrawerModel(R.drawable.ic_account, "Your Plan : " + this.getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE).getString("subscribe_plan", "BASIC")), DrawerModel(R.drawable.ic_sign_out, "Sign Out"))
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.title = ""
            val drawerAdapter = DrawerAdapter(this, R.layout.drawer_item, drawerItem)
            mDrawerList?.adapter = drawerAdapter
            setupDrawerToggle()
            mDrawerToggle?.let { mDrawerLayout?.addDrawerListener(it) }
            // Inflated against the list for its layout params but not attached, because
            // addHeaderView does the attaching.
            val header = layoutInflater.inflate(R.layout.drawer_header, mDrawerList, false)
            val headerUserName = header.findViewById<TextView>(R.id.user_name)
            val headerUserMail = header.findViewById<TextView>(R.id.user_mail)
            val headerUserPicture = header.findViewById<ImageView>(R.id.userPic)
            headerUserName.text = user?.displayName
            headerUserMail.text = user?.email
            Picasso.with(this).load(user?.photoUrl).transform(CircleTransform()).into(headerUserPicture)
            // Passing false for isSelectable keeps the header out of selection, but it still
            // shifts item positions by one.
            mDrawerList?.addHeaderView(header, null, false)
            mDrawerList?.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    view!!.isSelected = true
                    selectItem(position)
                }

            }
            // Lets the user pick another month and reloads its events
            monthEvent?.setOnClickListener {
                // The month-name array from DateFormatSymbols can end with an empty entry, which
                // the filter drops, so "which" indexes only real names.
                val months = DateFormatSymbols.getInstance(Locale.getDefault()).months.filter { it.isNotEmpty() }.toTypedArray()
                AlertDialog.Builder(this)
                        .setItems(months) { _, which ->
                            monthEvent?.text = months[which]
                            // The year always comes from the current date, so picking a month
                            // loads that month of this year, for example "March-" followed by the
                            // current year.
                            getEvents("${monthEvent?.text}" + "-" + Calendar.getInstance().get(Calendar.YEAR))
                        }
                        .show()
            }
            val cal = Calendar.getInstance()
            val format = SimpleDateFormat("MMMM", Locale.getDefault())
            // The label and the keys use the default locale's full month name, which must match
            // the start_date strings written when events are saved.
            monthEvent?.text = format.format(cal.time)
            // Runs before the first query so that a placeholder for a new month can be created. It
            // is written to Firestore, and because the listener is live it also reaches the list.
            checkMonthEvent(format.format(cal.time))
            getEvents("${monthEvent?.text}" + "-" + cal.get(Calendar.YEAR))

            // The permission check can itself start a permission request. If it does, syncing
            // waits for onRequestPermissionsResult.
            if (isCalendarPermissionGranted() && user != null) {
                syncCalendar()
            }
        }
    }

    /**
     * Preferences hold the month name for which a placeholder was last added, so Firestore is only
     * queried when the current month differs from that value.
     */
    private fun checkMonthEvent(month: String) {
        if (getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE).getString("event_month", "none") != month) {
            // Written and read only inside the completion callback below, after the loop has
            // checked every returned document.
            var available = false
            user?.email?.let {
                FirebaseFirestore.getInstance().collection("users").document(it)
                        .collection("Events").whereEqualTo("name", month)
                        .get().addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                            override fun onComplete(task: Task<QuerySnapshot>) {
                                if (task.isSuccessful) {
                                    for (doc in task.result) {
                                        val event = doc.toObject(Events::class.java)
                                        // A placeholder of the same month in an earlier year
                                        // does not count.
                                        if (event.name == month && event.start_date?.startsWith(month + "-" + Calendar.getInstance().get(Calendar.YEAR)) == true) {
                                            available = true
                                        }
                                    }
                                    if (!available) {
                                        // A failed query adds nothing, and because the preference
                                        // is left unchanged, the next launch checks again.
                                        addMonthEvent(month)
                                    }
                                }
                            }

                        })
            }
        }
    }

    /**
     * Hands calendar syncing to the SyncCalendarEvents service through FirebaseJobDispatcher. The
     * tag names the job inside the dispatcher.
     */
    fun syncCalendar() {
        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(this))
        val myJob = dispatcher.newJobBuilder()
                .setService(SyncCalendarEvents::class.java)
                .setTag("my-calendar-tag")        // uniquely identifies the job
                .build()

        dispatcher.mustSchedule(myJob)
    }

    /**
     * Returns true only when both calendar permissions are held on API 23 and above. Otherwise it
     * asks for both with request code 121 and returns false, so the caller skips syncing for now.
     */
    fun isCalendarPermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("TAG", "Permission is checking")
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                Log.d("TAG", "Permission is revoked")
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), 121)
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("TAG", "Permission is granted")
            true
        }
    }

    /**
     * Only code 121, the calendar request made above, is handled, and any other code is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            121 -> {
                // Both permissions were requested, so two results are expected. The array is empty
                // when the request is interrupted.
                if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    syncCalendar()
                } else {
                    Toast.makeText(applicationContext, "Need calender permission to sync with your Google calendar events", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Writes a placeholder event named after the month, with both date fields set to today
     * formatted as "MMMM-yyyy-dd", for example "March-" plus the year and "-05" on the fifth, and
     * both times set to "00:00".
     */
    private fun addMonthEvent(month: String) {
        val monthFormat = SimpleDateFormat("MMMM-yyyy-dd", Locale.getDefault())
        val idFormat = SimpleDateFormat("MMMM-yyyy", Locale.getDefault())
        val cal = Calendar.getInstance()
        user?.email?.let {
            val eventObj = Events(month, "No Location", monthFormat.format(cal.time),
                    monthFormat.format(cal.time), "00:00", "00:00")
            // The document id is "MMMM-yyyy", so writing again in the same month overwrites that
            // document instead of adding a second placeholder.
            FirebaseFirestore.getInstance().collection("users")
                    .document(it)
                    .collection("Events").document(idFormat.format(cal.time)).set(eventObj)
            // The preference is written as soon as the write is issued, without waiting for
            // Firestore to confirm it.
            getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE).edit().putString("event_month", month).apply()
        }
    }

    /**
     * Deleting a Firestore document leaves its subcollections in place, so each Contacts document
     * is deleted one by one once the fetch completes. The parent delete is issued right away and
     * does not wait for those deletes.
     */
    internal fun deleteQueryBatch(document: DocumentReference) {
        document.collection("Contacts").get()
                .addOnCompleteListener(OnCompleteListener<QuerySnapshot> { task ->
                    if (task.isSuccessful) {
                        for (doc in task.result) {
                            doc.reference.delete()
                        }
                    }
                })
        document.delete()
    }

    /**
     * Positions are counted with the drawer header at 0, so 1 to 4 are Feedback, Invite Friends,
     * plan and Sign Out. Position 3 opens the subscription screen.
     */
    private fun selectItem(position: Int) {

        when (position) {

            1 -> {
                startActivity(Intent(this, FeedbackActivity::class.java))
            }

            2 -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                // Shares plain text through the system chooser flow of ACTION_SEND, with no target
                // app named.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Install LinkedOut for Event based contact management " + "https://play.google.com/store/apps/details?id=com.seltaza.linkedout")
                sendIntent.type = "text/plain"
                startActivity(sendIntent)
            }
            3 -> {
                startActivity(Intent(this, SubscriptionActivity::class.java))
            }
            // Asks for confirmation before signing out. Only "Yes" changes any state.
            4 -> {
                val dialog = AlertDialog.Builder(this)
                        .setTitle(" Are you sure?")
                        .setMessage("Do You want to Sign Out?")
                        .setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                // Clears the auth session and the onboarding flag, then removes
                                // the listener before finishing, so no snapshot callback runs
                                // against the closing screen.
                                FirebaseAuth.getInstance().signOut()
                                getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE).edit().remove("onboard_viewed").apply()

                                listener?.remove()
                                finish()
                                startActivity(Intent(this@MainHome, MainActivity::class.java))

                            }


                        })
                        .setNegativeButton("No", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).create()
                dialog.show()

            }
        }

    }

    fun setupDrawerToggle() {
        // Uses app_name as both the open and the close description. syncState makes the toolbar
        // icon match the drawer's current state.
        mDrawerToggle = ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name)
        mDrawerToggle?.syncState()
    }

    fun setupToolbar() {

        toolbar = findViewById<Toolbar>(R.id.toolbar2)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * The month is a key such as "March-" plus a year, and the query takes every start_date from
     * that key up to, but not including, the key with its last character increased by one. So it
     * covers all strings that begin with the key, such as the key followed by "-05".
     */
    internal fun getEvents(month: String) {
        progress?.visibility = View.VISIBLE
        // Upper bound of the query: the same key with its last character incremented
        val incrementedMonth = month[month.length - 1] + 1
        // A key ending in 4 gets an upper bound ending in 5. A key ending in 9 gets ':', which
        // still sorts after every digit.
        val newmonth = "${month.substring(0, month.length - 1)}$incrementedMonth"
        try {
            user?.email?.let {
                val eventQuery = FirebaseFirestore.getInstance().collection("users").document(it).collection("Events")
                        .orderBy("start_date", Query.Direction.DESCENDING).whereGreaterThanOrEqualTo("start_date", month)
                        .whereLessThan("start_date", newmonth)

                // Drops the previous month's listener so that only the selected month fills the
                // shared lists.
                listener?.remove()
                listener = eventQuery.addSnapshotListener(object : EventListener<QuerySnapshot> {
                    // The callback runs on the first result and again on every later change to the
                    // matching documents.
                    override fun onEvent(querySnapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        if (e != null) {
                            progress?.visibility = View.INVISIBLE
                        } else {
                            // The lists are rebuilt from scratch on each snapshot, so deleted or
                            // edited events do not linger.
                            events?.clear()
                            eventsId?.clear()
                            progress?.visibility = View.INVISIBLE
                            for (doc in querySnapshot!!) {
                                val event = doc.toObject(Events::class.java)
                                events?.add(event)
                                eventsId?.add(doc.id)
                            }
                            adapter?.notifyDataSetChanged()
                            // With events, the add button gets small margins of 20 dp at the end
                            // and 25 dp at the bottom, the empty-state view hides and search is
                            // shown. With none, the button moves 130 dp up, the empty state shows
                            // and search hides.
                            if (events!!.size > 0) {
                                val cs = ConstraintSet()
                                cs.clone(homeLayout)
                                cs.connect(fab!!.id, ConstraintSet.START, homeLayout!!.id, ConstraintSet.END, 0)
                                cs.clear(fab!!.id, ConstraintSet.START)
                                cs.applyTo(homeLayout)
                                val params = fab!!.layoutParams as ViewGroup.MarginLayoutParams
                                params.marginEnd = dpToPx(20f)
                                params.bottomMargin = dpToPx(25f)
                                fab?.layoutParams = params
                                noEventsLayout?.visibility = View.GONE
                                searchFab?.visibility = View.VISIBLE
                            } else {
                                val cs = ConstraintSet()
                                cs.clone(homeLayout)
                                cs.connect(fab!!.id, ConstraintSet.START, homeLayout!!.id, ConstraintSet.END, 0)
                                cs.applyTo(homeLayout)
                                val params = fab!!.layoutParams as ViewGroup.MarginLayoutParams
                                params.marginEnd = 0
                                params.bottomMargin = dpToPx(130f)
                                fab?.layoutParams = params
                                noEventsLayout?.visibility = View.VISIBLE
                                searchFab?.visibility = View.GONE
                            }
                        }
                    }

                })
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Scales by the system display density over the 160 dpi baseline. For example, at 480 dpi the
     * factor is 3, so 20 dp gives 60 px.
     */
    fun dpToPx(dp: Float): Int {
        return Math.round(dp * (Resources.getSystem().displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT))
    }

    val CODE_DRAW_OVER_OTHER_APP_PERMISSION = 11

    /**
     * The dialog cannot be cancelled and both buttons end this activity. "Update" opens the given
     * link first, and "No, thanks" just finishes.
     */
    override fun onUpdateNeeded(updateUrl: String?) {
        AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please, update the app to new version to continue using.")
                .setCancelable(false)
                .setPositiveButton("Update",
                        DialogInterface.OnClickListener { dialog, which -> redirectStore(updateUrl) }).setNegativeButton("No, thanks",
                        DialogInterface.OnClickListener { dialog, which -> finish() }).create().show()
    }

    private fun redirectStore(updateUrl: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
        // NEW_TASK lets the link open in its own task, even though this activity finishes right
        // after.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * The date is stored as a yyyyMMdd integer, which compares in calendar order. So lastFetch <
     * currentDate means no notification has been shown yet today, and the default of 0 lets the
     * first call through.
     */
    override fun onUpdateNotification(updateUrl: String?) {
        val prefs = getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE)
        val lastFetch = prefs.getInt("notification_date", 0)
        val currentDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time).toInt()
        if (lastFetch < currentDate) {
            // The date is saved before the notification is built, so a second callback on the same
            // day shows nothing.
            prefs.edit().putInt("notification_date", currentDate).apply()
            val builder = NotificationCompat.Builder(this, "update_channel")
                    .setSmallIcon(R.drawable.ic_invite)
                    .setContentTitle("Update LinkedOut")
                    .setContentText("There's an update available for the app. Please update to use the latest version.")
                    .setAutoCancel(true)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
            builder.setContentIntent(pendingIntent)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification needs an existing channel. Creating one that already
                // exists with the same id does nothing.
                notificationManager.createNotificationChannel(NotificationChannel("update_channel", "Updates", NotificationManager.IMPORTANCE_DEFAULT))
            }
            // Uses fixed id 1, so a later update notification replaces an earlier one instead of
            // stacking.
            notificationManager.notify(1, builder.build())
        }
    }
}
