/*
 * Drives event monitors, event reading with acknowledgement, deleted-object queries and the global
 * events status through an agent started by AgentTest.start with an event page size of two. The
 * tests run in @Order sequence and share the agent's monitor state: M2, created in the first test,
 * is the monitor the last test counts, and the INDEXER events that the third test purges are gone
 * for any later reader. client() builds sessions for the sample tenant, manage() and check() wrap
 * the monitor commands, and read() drains a monitor and then acknowledges how many events came.
 * The agent is stopped through its /shutdown URI after all tests.
 */
package com.dalvaza.enovia.api.rest.server;

import static com.dalvaza.enovia.api.container.EventMonitorManagementStatus.ALREADY_EXIST;
import static com.dalvaza.enovia.api.container.EventMonitorManagementStatus.CLEARED;
import static com.dalvaza.enovia.api.container.EventMonitorManagementStatus.CREATED;
import static com.dalvaza.enovia.api.container.EventMonitorManagementStatus.DELETED;
import static com.dalvaza.enovia.api.container.EventMonitorManagementStatus.DOES_NOT_EXIST;
import static com.dalvaza.enovia.api.container.EventMonitorManagementStatus.MODIFIED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.CloseableWithOption;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CheckEventsCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.client.command.impl.GetDeletedObjectsSinceCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetEventsCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetEventsGlobalStatusCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand;
import com.dalvaza.enovia.api.client.command.impl.ManageEventMonitorCommand.ManageEventMonitorRequestCommand;
import com.dalvaza.enovia.api.client.eventmonitor.EventType;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DeletedObjects;
import com.dalvaza.enovia.api.container.EventMonitorManagementStatus;
import com.dalvaza.enovia.api.container.EventMonitorStatus;
import com.dalvaza.enovia.api.container.EventsGlobalStatus;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.rest.client.ApiException;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Event monitors, events and deleted objects through the agent (started as in AgentTest, on the
 * sample data, two events per page) and the project's REST client. The cloud user's test runs last:
 * once it has logged in, clients created later count events through its global context.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventJobsTest {

    /**
     * Created once for the class; the agent's run folder lives in it.
     */
    @TempDir
    static Path tmp;

    /**
     * Base URL of this class's agent, set once before the tests run.
     */
    static String url;

    @BeforeAll
    static void startAgent() throws Exception {
        // The factory config is written into run/config before start() so that the agent reads a
        // page size of 2, and the six INDEXER events then come in three pages; createDirectories
        // returns the folder, which lets the file path chain on it.
        Files.writeString(Files.createDirectories(tmp.resolve("run/config")).resolve("DmpClientFactoryConfig.xml"),
                "<dmp-client-factory-config><event-iterator-page-size>2</event-iterator-page-size></dmp-client-factory-config>");
        url = AgentTest.start(tmp.resolve("run"), false);
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // The reply is not checked, so a failed shutdown does not fail the class.
        AgentTest.get(url + "/shutdown", null);
    }

    /** Sessions name the sample's tenant (the cloud user's counts are per tenant). */
    static Client client(String login, String password, boolean readOnly) throws Exception {
        // readOnly decides whether reading events may purge them: the third test shows a read-only
        // session leaving the count unchanged, while a write session's acknowledged read empties
        // the monitor.
        return ClientFactory.getInstance().getClientBuider().withURL(url).withLogin(login).withPassword(password)
                .withPassphrase("any passphrase").withTenant("OnPremise").withIsReadOnly(readOnly).withSourceName("EventJobsTest")
                .withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig()).build();
    }

    static EventMonitorManagementStatus manage(Client client, ManageEventMonitorRequestCommand command, String name,
            boolean doNotUseFilters, Set<String> types) throws Exception {
        // The last argument is always the fixed set holding "EBOM"; only the name, filter flag and
        // type set vary between calls, and the first result's creation status is returned.
        return client.run(new ManageEventMonitorCommand(command, name, doNotUseFilters, types, Set.of("EBOM"))).next()
                .getCreationStatus();
    }

    static EventMonitorStatus check(Client client, String name) throws Exception {
        // Returns the monitor's status; its event count is -1 when the monitor does not exist.
        return client.run(new CheckEventsCommandBuilder().withSource("test").withEventMonitorName(name).build()).next();
    }

    /** Reads all events of the monitor, then closes the result acknowledging how many came. */
    static List<EnoviaMonitorEvent> read(Client client, String name, List<String> status) throws Exception {
        // The query container names both Part and EBOM, so events on business objects and on
        // relationships can both be resolved.
        DataModel dataModel = client.run(new GetDataModelCommand("test", 0L)).next();
        EnoviaIndexationConfig config = new EnoviaIndexationConfig();
        config.getObjectQueries().add(new ObjectQuery(ObjectType.BUSINESS_OBJECT, "Part", false, false, QueryIndexationScope.TOP,
                true, false, FileIndexationMode.NONE, null, null, "part", false));
        config.getObjectQueries().add(new ObjectQuery(ObjectType.RELATIONSHIP, "EBOM", false, false, QueryIndexationScope.TOP,
                true, false, FileIndexationMode.NONE, null, null, "ebom", false));
        CommandResult<EnoviaMonitorEvent> result = client.run(new GetEventsCommandBuilder().withEventMonitorName(name).withSource("test")
                .withQueryContainer(new ParentQueryContainerBuilder().withEnoviaIndexationConfig(config)
                        .withEnoviaServerVersion(client.getEnoviaVersion()).build(dataModel, 0L)).build());
        List<EnoviaMonitorEvent> events = new ArrayList<>();
        // All pages are drained before the status is taken, so the status reflects the finished
        // read, for example "cancelled" for a monitor that does not exist.
        while (result.hasNext()) {
            events.add(result.next());
        }
        // The status is appended to the caller's list, then the result is closed with the event
        // count as its option, which is the acknowledgement a write session's purge waits for; the
        // cast requires the command result to implement CloseableWithOption.
        status.add(result.getStatus());
        ((CloseableWithOption) result).close(String.valueOf(events.size()));
        return events;
    }

    @Test
    @Order(1)
    void manageEventMonitorCreatesCompletesClearsAndDeletes() throws Exception {
        Client client = client("designer", "designer", false);
        // Creating a new monitor answers CREATED, and a fresh monitor holds no events.
        assertEquals(CREATED, manage(client, ManageEventMonitorRequestCommand.CREATE, "M1", false, Set.of("Part")));
        assertEquals(0, check(client, "M1").getEventCount());
        // The same create again gives ALREADY_EXIST, while a create with another type set changes
        // the existing monitor and gives MODIFIED.
        assertEquals(ALREADY_EXIST, manage(client, ManageEventMonitorRequestCommand.CREATE, "M1", false, Set.of("Part")));
        assertEquals(MODIFIED, manage(client, ManageEventMonitorRequestCommand.CREATE, "M1", false, Set.of("Part", "Document")));
        assertEquals(CLEARED, manage(client, ManageEventMonitorRequestCommand.CLEAR, "M1", false, null));
        assertEquals(DELETED, manage(client, ManageEventMonitorRequestCommand.DELETE, "M1", false, null));
        // After DELETE the check finds no monitor and gives -1.
        assertEquals(-1, check(client, "M1").getEventCount());

        // without filters: the same create asked with filters then lacks them
        assertEquals(CREATED, manage(client, ManageEventMonitorRequestCommand.CREATE, "M2", true, Set.of("Part")));
        assertEquals(ALREADY_EXIST, manage(client, ManageEventMonitorRequestCommand.CREATE, "M2", true, Set.of("Part")));
        // Only the filter flag differs from the create above, and that alone counts as a
        // modification; M2 keeps its filters for the last test.
        assertEquals(MODIFIED, manage(client, ManageEventMonitorRequestCommand.CREATE, "M2", false, Set.of("Part")));
    }

    @Test
    @Order(2)
    void missingMonitorIsReported() throws Exception {
        // A read-only session is enough here, as nothing is created.
        Client client = client("designer", "designer", true);
        assertEquals(DOES_NOT_EXIST, manage(client, ManageEventMonitorRequestCommand.DELETE, "NOPE", false, null));
        assertEquals(DOES_NOT_EXIST, manage(client, ManageEventMonitorRequestCommand.CLEAR, "NOPE", false, null));
        assertEquals(-1, check(client, "NOPE").getEventCount());
        List<String> status = new ArrayList<>();
        assertTrue(read(client, "NOPE", status).isEmpty());
        // Reading a missing monitor yields no events and ends with the status "cancelled".
        assertEquals(List.of("cancelled"), status);
    }

    @Test
    @Order(3)
    void eventsAreReadPageByPageAndPurgedOnlyByAWriteSession() throws Exception {
        Client readOnly = client("designer", "designer", true);
        // The sample holds six events for INDEXER; with page size 2 the read below crosses three
        // pages.
        assertEquals(6, check(readOnly, "INDEXER").getEventCount());
        List<String> status = new ArrayList<>();
        assertEquals(6, read(readOnly, "INDEXER", status).size());
        // The read-only read acknowledged six events, yet the count is still six, so nothing was
        // purged.
        assertEquals(6, check(readOnly, "INDEXER").getEventCount());

        Client writer = client("designer", "designer", false);
        // uniqueIndex throws on a repeated physical id, so this also asserts that the six events
        // are distinct.
        Map<String, EnoviaMonitorEvent> events = Maps.uniqueIndex(read(writer, "INDEXER", status), EnoviaMonitorEvent::getPhysicalId);
        assertEquals(6, events.size());
        EnoviaMonitorEvent created = events.get("31EEB6403E9A7EAD142C0716E09DA4E2");
        assertEquals(EventType.ADD, created.getEventType());
        assertEquals("P-0001", created.selectedValues().getFirstValue("name"));
        assertEquals(ObjectType.RELATIONSHIP, events.get("CF0CAB5C7CB70D1A870A54C349525026").getObjectType());
        assertEquals(EventType.DELETE, events.get("FA127094B43C88B2A1EFB83D084EB287").getEventType());

        // the purge commits once the agent has the acknowledgement
        for (int i = 0; i < 50 && check(writer, "INDEXER").getEventCount() != 0; i++) {
            Thread.sleep(100);
        }
        // The loop above polls at most 50 times, 100 ms apart, about 5 seconds, giving the purge
        // time to commit; this assertion fails if it still has not.
        assertEquals(0, check(writer, "INDEXER").getEventCount());
        // With the monitor purged, a new read returns nothing.
        assertTrue(read(writer, "INDEXER", status).isEmpty());
    }

    @Test
    @Order(4)
    void deletedObjectsSinceADateWithOffset() throws Exception {
        Client client = client("designer", "designer", true);
        // The date parser comes from the data model, so the date strings are read in the agent's
        // own format.
        ENOVIADateTimeFactory dates = client.run(new GetDataModelCommand("test", 0L)).next().getENOVIADateTimeParser();
        DeletedObjects deleted = client.run(new GetDeletedObjectsSinceCommandBuilder()
                .withSinceBusinessObjectDate(dates.parseFromEnoviaString("6/1/2024 12:00:00 AM"))
                .withSinceRelationshipDate(dates.parseFromEnoviaString("6/1/2024 12:00:00 AM")).build()).next();
        // Since the given date, two business objects and one relationship were deleted in the
        // sample.
        assertEquals(Set.of("20736.51234.1.902", "20736.51234.1.903"), ImmutableSet.copyOf(deleted.getBusinessObjectIds()));
        assertEquals(List.of("20736.51234.2.902"), ImmutableList.copyOf(deleted.getRelationshipIds()));

        // deleted at 9/1/2024 9:00:00 AM: not after that date, but after it less 60 minutes
        for (int offset : new int[] { 0, -60 }) {
            // Only the business-object date is set here, and the offset moves it: with 0 the list
            // is empty, and with -60 the since-date falls an hour earlier and object 903 is
            // returned, as the assertion below checks.
            deleted = client.run(new GetDeletedObjectsSinceCommandBuilder().withTimestampOffset(offset)
                    .withSinceBusinessObjectDate(dates.parseFromEnoviaString("9/1/2024 9:00:00 AM")).build()).next();
            assertEquals(offset == 0 ? List.of() : List.of("20736.51234.1.903"), ImmutableList.copyOf(deleted.getBusinessObjectIds()));
        }
    }

    @Test
    @Order(5)
    void eventsGlobalStatusIsForTheCloudUserOnly() throws Exception {
        // An ordinary user's request is refused with an ApiException, not answered with an empty
        // result.
        ApiException refused = assertThrows(ApiException.class, () -> client("designer", "designer", true)
                .run(new GetEventsGlobalStatusCommandBuilder().withSource("test").withEventMonitorName("INDEXER").build()));
        assertTrue(refused.getMessage().contains("Only open for global users"), refused.getMessage());

        Client cloud = client("ENOVIA_CLOUD", "cloud", true);
        // M2 was created in the first test and never received events, so its count for the tenant
        // is 0.
        EventsGlobalStatus status = cloud
                .run(new GetEventsGlobalStatusCommandBuilder().withSource("test").withEventMonitorName("M2").build()).next();
        // one count per active tenant (the sample's "Retired" tenant is not)
        assertEquals(Map.of("OnPremise", 0L), status.entries());
        // the cloud user's own count comes from the same global context, with the filter flag
        EventMonitorStatus counted = check(cloud, "M2");
        assertEquals(0, counted.getEventCount());
        // M2's last change in the first test was a create with filters, so the flag is set.
        assertTrue(counted.hasFilter());
    }
}
