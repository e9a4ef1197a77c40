/*
 * Starts ActivityMain under Robolectric against a feed folder served over local HTTP on port 8080.
 * It then drives the main looper until the activity's task manager reports no running XML or PDF
 * task. Before each test the database singleton is reset by reflection. After each test the held
 * handler is released, any remaining tasks are finished and the server is stopped, in that order,
 * so a blocked request cannot keep a task or the server alive. Helpers copy and edit the feed,
 * find fragments and views, and click list rows.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.fragments.FragmentIntro;
import feed.FeedServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app as its launcher does, against the feed stand-in, and waits for its tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The path is relative to the working directory, so tests must run from the module root.
     */
    protected static final File FEED = new File("stubs/feed/www");
    /**
     * Uses the same pattern that FileEntity parses fmtime with, so times built here read back as
     * the same instant in the same default zone.
     */
    protected static final SimpleDateFormat FEED_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected HttpServer server;
    protected ActivityController<ActivityMain> controller;
    protected ActivityMain activity;
    /**
     * Has a count of one, so a single countDown releases every request blocked in held.
     */
    protected final CountDownLatch hold = new CountDownLatch(1);
    /** A server's part that answers 404 only once hold is counted down. */
    protected final HttpHandler held = exchange -> {
        try {
            hold.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A length of -1 means the response has no body.
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    };

    /** DatabaseConnector.instance would keep the previous test's files. */
    @Before
    public void freshDatabase() throws Exception {
        // Setting the private static field to null, with a null receiver, drops the connector kept
        // from the previous test.
        Field instance = DatabaseConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() throws Exception {
        // Released first, so that a handler still waiting cannot keep a task running through
        // finishTasks.
        hold.countDown();
        if (activity != null) finishTasks();
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    protected void serve(File root) throws IOException {
        // The port is fixed, so only one server can run at a time; tests that switch feeds stop
        // the old one first.
        server = FeedServer.start(root, 8080);
    }

    /** A copy of the stand-in's folder, with each pair of texts replaced in both feeds. */
    protected File feed(String... replacements) throws IOException {
        // Each call makes a new temporary folder, which the rule deletes after the test.
        File root = tmp.newFolder();
        try (Stream<Path> files = Files.walk(FEED.toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = root.toPath().resolve(FEED.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else if (from.toString().endsWith(".xml")) {
                    String xml = new String(Files.readAllBytes(from), StandardCharsets.UTF_8);
                    // Arguments go in pairs, search text then replacement, applied in order to
                    // every occurrence. An odd count throws ArrayIndexOutOfBoundsException on the
                    // last search text.
                    for (int i = 0; i < replacements.length; i += 2) {
                        xml = xml.replace(replacements[i], replacements[i + 1]);
                    }
                    Files.write(to, xml.getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.copy(from, to);
                }
            }
        }
        return root;
    }

    protected static String daysAgo(double days) {
        // One day is 86 400 000 ms, so daysAgo(3) formats the current moment minus 259 200 000 ms.
        // Fractions work too: 0.5 gives 43 200 000 ms.
        return FEED_DATE.format(new Date(System.currentTimeMillis() - (long) (days * 86400000L)));
    }

    /** The device's free space: Robolectric's device reports none until told. */
    protected static void freeSpace() {
        // Registers 1000 blocks, all free and available, for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
    }

    protected ActivityMain start() throws InterruptedException {
        // setup runs the activity through create, start, resume and visible, so whatever startup
        // launches is already under way when finishTasks begins polling.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        finishTasks();
        return activity;
    }

    protected void continueIntro() {
        // Acts on the newest FragmentIntro and throws NullPointerException if no intro is present.
        view(fragment(FragmentIntro.class), R.id.button_continue).performClick();
        idle();
    }

    protected void finishTasks() throws InterruptedException {
        // Polls up to 2000 times, 10 ms apart, so it waits at least about 20 s before failing.
        // Each pass runs the main looper's queue first, because Robolectric runs posted
        // main-thread work only when idled.
        for (int i = 0; i < 2000; i++) {
            idle();
            if (!activity.tm.isRunningXML() && !activity.tm.isRunningPdfs()) {
                // One more idle, so that work posted as the tasks ended also runs before the test
                // checks anything.
                idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("the app's tasks did not end");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest fragment of exactly this class. */
    protected <T extends Fragment> T fragment(Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The exact class comparison skips subclasses. The loop does not stop at a match, so
            // the last match in the manager's list wins, and null comes back when none matches.
            if (f.getClass() == type) found = type.cast(f);
        }
        return found;
    }

    protected static <T extends View> T view(Fragment f, int id) {
        // The generic return lets callers assign to any View subtype; a wrong type fails with
        // ClassCastException at the assignment.
        return f.getView().findViewById(id);
    }

    protected static View row(ListView list, int position) {
        // Builds a new row from the adapter without a recycled view, so it shows the adapter's
        // current data, and clicks on its children reach the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    protected static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
        idle();
    }

    protected static void clickChild(ExpandableListView list, int group, int child) {
        // The group is expanded first because getFlatListPosition gives a child's flat position
        // only in an expanded group. With group 0 collapsed, group 1, child 0 is flat position 2.
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
    }
}
