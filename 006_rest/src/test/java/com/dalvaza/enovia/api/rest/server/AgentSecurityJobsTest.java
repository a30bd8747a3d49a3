/*
 * Exercises an agent over REST from end to end: one agent is started for the class under a temp
 * directory and stopped after all tests, and each test logs in through AgentTest and drains
 * results with all. The tests cover security status by id and by physical id, access lists with a
 * since filter, policies with their states, admin type properties, translations, JPO output and
 * errors, and binary checkout. Commands that read the data model's date format go through login,
 * which loads the model before any of them runs.
 */
package com.dalvaza.enovia.api.rest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CacheSymbolicNamesCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetAccessListCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetAdminTypePropertyCommand;
import com.dalvaza.enovia.api.client.command.impl.GetBinaryStreamCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetDataModelCommand;
import com.dalvaza.enovia.api.client.command.impl.GetPolicyCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.GetSecurityStatusCommandBuilder;
import com.dalvaza.enovia.api.client.command.impl.RunJPOCommandBuilder;
import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.container.AdminType;
import com.dalvaza.enovia.api.container.AdminTypePropertyResult;
import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.CacheSymbolicNamesResult;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.rest.common.json.FileContainerResponse;
import com.dalvaza.enovia.api.security.Policy;
import com.dalvaza.enovia.api.security.PolicyPredicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Security status, access lists, policies, admin type properties, translations, JPO runs and file checkout through an agent started as in {@link AgentTest} (REST client); RunMQL on the direct client is in 004 RunMQLTest. */
class AgentSecurityJobsTest {

    /**
     * The field is static, so JUnit gives the whole class one temp directory, shared by the agent
     * started once below.
     */
    @TempDir
    static Path tmp;

    static String url;

    @BeforeAll
    static void startAgent() throws Exception {
        // The agent runs under tmp/run, and the returned base URL is used by every login and by
        // the shutdown call.
        url = AgentTest.start(tmp.resolve("run"), false);
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // Stops the agent through its /shutdown URL once all tests have finished.
        AgentTest.get(url + "/shutdown", null);
    }

    /** The holder-run jobs (access lists, admin type properties) read the date format of the session's data model: load it first. */
    static Client login() throws Exception {
        Client client = AgentTest.login(url, "designer", "designer");
        // The result is discarded: the call only makes the session hold its data model.
        client.run(new GetDataModelCommand("test", 0L)).next();
        return client;
    }

    static <R> List<R> all(CommandResult<R> result) throws Exception {
        // An immutable builder is used, so a null element in the result would throw here instead
        // of being kept.
        ImmutableList.Builder<R> list = ImmutableList.builder();
        while (result.hasNext()) {
            list.add(result.next());
        }
        return list.build();
    }

    @Test
    void securityStatusTellsViewableAndCheckout() throws Exception {
        // Logs in as creator directly, without the data model load that login performs.
        Client client = AgentTest.login(url, "creator", "");
        List<MatrixObjectSecurityStatus> byId = all(client.run(new GetSecurityStatusCommandBuilder().withDoVerifyCheckout().withIds(
                ObjectType.BUSINESS_OBJECT, Arrays.asList("20736.51234.1.1", "20736.51234.1.104", "20736.51234.1.105", "1.2.3.4")).build()));
        // P-0001: all rights; P-0104: read and show only; P-0105: hidden from everyone; 1.2.3.4: no such object
        assertEquals(Arrays.asList(true, true, false, false), byId.stream().map(MatrixObjectSecurityStatus::isViewable).toList());
        // Checkout rights are compared only for the two viewable objects: P-0001 may check out,
        // P-0104 may only read and show.
        assertEquals(Arrays.asList(true, false), byId.subList(0, 2).stream().map(MatrixObjectSecurityStatus::hasCheckoutRight).toList());
        // A single physical id must give exactly one status.
        MatrixObjectSecurityStatus byPhysicalId = Iterables.getOnlyElement(all(client.run(new GetSecurityStatusCommandBuilder()
                .withPhysicalId(ObjectType.BUSINESS_OBJECT, "31EEB6403E9A7EAD142C0716E09DA4E2").build())));
        assertTrue(byPhysicalId.isViewable());
    }

    @Test
    void checkoutIsVerifiedByPhysicalIdToo() throws Exception {
        Client client = AgentTest.login(url, "creator", "");
        List<MatrixObjectSecurityStatus> byPhysicalId = all(client.run(new GetSecurityStatusCommandBuilder().withDoVerifyCheckout()
                .withPhysicalIds(ObjectType.BUSINESS_OBJECT, Arrays.asList("31EEB6403E9A7EAD142C0716E09DA4E2", "11828CF93A0BDCDE226A9A6E2265C1BF")).build()));
        // P-0001: all rights; P-0104: read and show only
        assertEquals(Arrays.asList(true, true), byPhysicalId.stream().map(MatrixObjectSecurityStatus::isViewable).toList());
        // Checkout verification by physical ids must give the same answers as the id-based check
        // for these same two parts.
        assertEquals(Arrays.asList(true, false), byPhysicalId.stream().map(MatrixObjectSecurityStatus::hasCheckoutRight).toList());
    }

    @Test
    void accessListsAllOrSinceADate() throws Exception {
        Client client = login();
        List<AccessList> lists = all(client.run(new GetAccessListCommandBuilder().withSource("test").build()));
        assertEquals(3, lists.size());
        // The first list's matrix name shows the order in which the agent returns the lists.
        assertEquals("EC Part In Work", lists.get(0).getMxName());
        // The since date must follow the data model's date format, which is why the client comes
        // from login; only AL-0002 and AL-0003 are newer.
        List<AccessList> since = all(client.run(new GetAccessListCommandBuilder().withSource("test").withSinceDate("3/5/2024 9:00:00 AM").build()));
        assertEquals(Arrays.asList("AL-0002", "AL-0003"), since.stream().map(AccessList::getName).toList());
    }

    @Test
    void policiesWithStatesAndAccess() throws Exception {
        Client client = login();
        List<Policy> policies = all(client.run(new GetPolicyCommandBuilder().build()));
        // The order is fixed, so policies.get(0) below is EC Part.
        assertEquals(Arrays.asList("EC Part", "Document"), policies.stream().map(Policy::getName).toList());
        // EC Part, state Released: public access read, show, checkout; Guest: show
        assertTrue(Iterables.toString(Iterables.concat(Iterables.transform(policies.get(0).getPredicatesByState("Released"),
                PolicyPredicate::getAccesses))).contains("checkout"));
    }

    @Test
    void adminTypeProperties() throws Exception {
        Client client = login();
        List<AdminTypePropertyResult> types = all(client.run(new GetAdminTypePropertyCommand("test", AdminType.Type, Arrays.asList("icon"))));
        // One result comes back per admin type, so anyMatch only requires that some type carries
        // the icon iconPart.gif.
        assertTrue(types.stream().anyMatch(t -> "iconPart.gif".equals(t.getProperties().get("icon"))), types.toString());
    }

    @Test
    void translationsOfAttributesAndBundle() throws Exception {
        Client client = login();
        // Material is requested too, but only the French name for Weight, Poids, is checked.
        CacheSymbolicNamesResult fr = Iterables.getOnlyElement(all(client.run(new CacheSymbolicNamesCommandBuilder().withLanguage("fr")
                .withAttributeNames(ImmutableSet.of("Weight", "Material")).withResourceBundleName("emxFrameworkStringResource").build())));
        assertTrue(Arrays.deepToString(fr.getAttributeNames()).contains("Poids"), Arrays.deepToString(fr.getAttributeNames()));
        assertTrue(Arrays.deepToString(fr.getResourceBundleContent()).contains("Acier"), Arrays.deepToString(fr.getResourceBundleContent()));
        // a bundle that holds a single key
        CacheSymbolicNamesResult single = Iterables.getOnlyElement(all(client.run(new CacheSymbolicNamesCommandBuilder().withLanguage("fr")
                .withResourceBundleName("emxEngineeringCentralStringResource").build())));
        assertTrue(Arrays.deepToString(single.getResourceBundleContent()).contains("Pi\u00e8ce"), Arrays.deepToString(single.getResourceBundleContent()));
    }

    @Test
    void jpoOutputOrItsMqlError() throws Exception {
        Client client = login();
        // a1 is passed as the program's single argument, and the result text carries what the JPO
        // printed.
        String out = client.run(new RunJPOCommandBuilder().withProgramName("HelloJPO").withArgument("a1").build()).next().getResult();
        assertTrue(out.contains("Hello from HelloJPO"), out);
        // an argument holding a command separator stays one argument of the program
        out = client.run(new RunJPOCommandBuilder().withProgramName("HelloJPO").withArgument("a;b").build()).next().getResult();
        // The whole value a;b is echoed back, so the semicolon was not treated as the end of a
        // command.
        assertTrue(out.contains("arguments: a;b"), out);
        // The failure surfaces on next() and carries the server's MQL error text.
        Exception error = assertThrows(Exception.class, () -> client.run(new RunJPOCommandBuilder().withProgramName("FailingJPO").build()).next());
        assertTrue(error.getMessage().contains("Error: #"), error.getMessage());
    }

    @Test
    void fileCheckoutBytesOrInStreamError() throws Exception {
        Client client = login();
        // The 12 passed here equals the byte length of the expected content 'Part P-0001\n'.
        BinaryResult file = client.run(new GetBinaryStreamCommandBuilder().withFileContainer(
                new FileContainerResponse("20736.51234.1.1", 12, "P-0001.txt", "generic", null, null, null, null)).build()).next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        file.writeTo(bytes);
        assertEquals("Part P-0001\n", bytes.toString(StandardCharsets.UTF_8));
        assertEquals("P-0001.txt", file.getSourceFileContainer().getName());
        BinaryResult unknown = client.run(new GetBinaryStreamCommandBuilder().withFileContainer(
                new FileContainerResponse("20736.51234.1.1", 1, "nofile.txt", "generic", null, null, null, null)).build()).next();
        // A missing file still yields a BinaryResult; the error only appears when writeTo opens
        // the stream.
        Exception error = assertThrows(Exception.class, () -> unknown.writeTo(new ByteArrayOutputStream()));
        assertTrue(error.getMessage().contains("Failed to open stream when Checking binary on file 'nofile.txt'"), String.valueOf(error));
    }
}
