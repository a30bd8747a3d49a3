/*
 * Round-trips session and security payloads: login, security status, access lists, policies, and
 * the file container of a binary checkout. It also feeds in malformed JSON. Access lists and
 * policies start from JSON written by hand. The read helper turns them into objects and response
 * then sends them through the ApiResponse envelope. read swaps single quotes for double quotes so
 * the JSON fits in Java string literals.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.CONTEXT;
import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.JSON;
import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.request;
import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.impl.MatrixObjectSecurityStatusImpl;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.FileContainerResponse;
import com.dalvaza.enovia.api.rest.common.json.GetAccessListResponse;
import com.dalvaza.enovia.api.rest.common.json.GetPolicyResponse;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusRequest;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusRequest.IdHolder;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusResponse;
import com.dalvaza.enovia.api.rest.common.json.LoginRequest;
import com.dalvaza.enovia.api.rest.common.json.LoginResponse;
import com.dalvaza.enovia.api.security.Policy;
import com.dalvaza.enovia.api.security.PolicyAccess;
import com.dalvaza.enovia.api.security.PolicyAccessClause;
import com.dalvaza.enovia.api.security.PolicyPredicate;
import com.dalvaza.enovia.api.security.PolicyStateClause;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.json.stream.JsonParsingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Login, security status, access lists and policies, and the file container of a binary checkout. */
class SessionPayloadsTest {

	@Test
	void loginRequestAndResponse() throws Exception {
		// Six string fields and two flags. The flags are expected back as read-only true and
		// check-password false.
		LoginRequest in = request(new LoginRequest("creator", "ctx::VPLMAdmin", "encrypted==", "phrase", "vplm", "OnPremise", true, false));
		assertEquals(List.of("creator", "ctx::VPLMAdmin", "encrypted==", "phrase", "vplm", "OnPremise"),
				List.of(in.getLogin(), in.getRole(), in.getPassword(), in.getPassphrase(), in.getVault(), in.getTenant()));
		assertTrue(in.isReadOnly());
		assertFalse(in.isCheckPassword());

		// The success form takes the agent UID, the login, a null CAS passphrase, the success flag
		// and the version.
		LoginResponse ok = response(new LoginResponse("agent-1", "creator", null, true, EnoviaVersions.V6R2022x));
		assertTrue(ok.isSuccess());
		assertEquals("agent-1", ok.getAgentUID());
		assertEquals("creator", ok.getLogin());
		assertNull(ok.getCasValidationPassphrase());
		assertEquals(0, EnoviaVersions.V6R2022x.compareTo(ok.getVersion()));

		// The one-argument constructor builds a refusal that carries its reason and reports
		// isSuccess false.
		LoginResponse refused = response(new LoginResponse("Wrong login/password"));
		assertFalse(refused.isSuccess());
		assertEquals("Wrong login/password", refused.getReason());
	}

	@Test
	void securityStatus() throws Exception {
		// One business object named by its id and one relationship named only by the second field,
		// so a null must survive in either position.
		List<IdHolder> ids = List.of(new IdHolder("1.2.3.4", null, ObjectType.BUSINESS_OBJECT),
				new IdHolder(null, "ABCD0001", ObjectType.RELATIONSHIP));
		// The page size is 50 and verify-checkouts is on.
		GetSecurityStatusRequest in = request(new GetSecurityStatusRequest(ids, List.of("vplm"), 50, true));
		assertEquals(ids, Lists.newArrayList(in.getIdHolders()));
		assertEquals(List.of("vplm"), Lists.newArrayList(in.getVaults()));
		assertEquals(50, in.getPageSize());
		assertTrue(in.isVerifyCheckouts());

		// Statuses are added to the list after construction.
		GetSecurityStatusResponse out = new GetSecurityStatusResponse();
		out.getStatuses().add(new MatrixObjectSecurityStatusImpl("1.2.3.4", true, "ABCD0001", true, true, false));
		// The second status has a null field and false flags, which must also come back unchanged.
		out.getStatuses().add(new MatrixObjectSecurityStatusImpl("9.9.9.9", false, null, false, false, false));
		assertEquals(out.getStatuses(), response(out).getStatuses());
	}

	@Test
	void accessListsAndPolicies() throws Exception {
		// The date text follows Wire.FORMAT, so the deserializer can parse it and keep the
		// original string.
		GetAccessListResponse lists = response(read(GetAccessListResponse.class, "{'accessLists':[{'type':'AccessList','source':'plm',"
				+ "'uri':'acl://A1','name':'A1','mxname':'MX_A1','mxov':'ov','mxpass':'pass','mxentry':['e1','e2'],"
				+ "'modified':'1/2/2024 10:00:00 AM','metas':[{'key':'owner','values':['creator']}]}]}"));
		AccessList acl = Iterables.getOnlyElement(lists.getAccessLists());
		// The mx fields, the source and the original date text map one to one from the JSON keys.
		assertEquals(List.of("acl://A1", "A1", "MX_A1", "ov", "pass", "plm", "1/2/2024 10:00:00 AM"), List.of(acl.getURI(),
				acl.getName(), acl.getMxName(), acl.getMxOV(), acl.getMxPass(), acl.getSource(), acl.getModified().getOriginalDateTime()));
		assertEquals(List.of("AccessList"), acl.getTypes());
		assertEquals(List.of("e1", "e2"), Lists.newArrayList(acl.getMxEntries()));
		// A meta entry is read back by its key.
		assertEquals(List.of("creator"), Lists.newArrayList(acl.getValues("owner")));

		// Clause and access names are written in lower case to match the enum constants.
		GetPolicyResponse policies = response(read(GetPolicyResponse.class, "{'policies':[{'name':'EC Part','predicates':[{'stateClause':"
				+ "'state','accessClause':'publicaccess','states':['Preliminary'],'roles':['Employee'],'accesses':['read','show'],"
				+ "'filter':'owner==context.user'}]}]}"));
		Policy policy = Iterables.getOnlyElement(policies.getPolicies());
		assertEquals("EC Part", policy.getName());
		PolicyPredicate p = Iterables.getOnlyElement(policy.getPredicatesByState("Preliminary"));
		assertEquals(PolicyStateClause.state, p.getStateClause());
		assertEquals(PolicyAccessClause.publicaccess, p.getAccessClause());
		assertEquals(List.of("Employee"), Lists.newArrayList(p.getRoles()));
		assertEquals(List.of(PolicyAccess.read, PolicyAccess.show), Lists.newArrayList(p.getAccesses()));
		assertEquals("owner==context.user", p.getFilter());
		// A state the policy does not mention gives an empty result, not an error.
		assertTrue(Iterables.isEmpty(policy.getPredicatesByState("Released")));
	}

	@Test
	void binaryCheckoutContainer() throws Exception {
		// The container goes through request, as the bare payload. The last three arguments are
		// null.
		FileContainerResponse in = request(new FileContainerResponse("1.2.3.4", 42L, "drawing.pdf", "generic",
				Wire.MODEL.getENOVIADateTimeParser().parseFromEnoviaString(Wire.DATE), null, null, null));
		assertEquals(List.of("1.2.3.4", "drawing.pdf", "generic", Wire.DATE),
				List.of(in.getObjectId(), in.getName(), in.getFormat(), in.getModified().getOriginalDateTime()));
		assertEquals(42L, in.getSize());
		assertNull(in.getTicketActionURL());

		// the content of an empty file: no bytes, and a clean end
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing a serializer that was given no bytes still writes what the deserializer needs to
		// see an end.
		new BinaryResultStreamSerializer.BinaryStreamSerializer(out).close();
		try (BinaryResultStreamSerializer.BinaryResultStreamDeserializer content = new BinaryResultStreamSerializer.BinaryResultStreamDeserializer(
				new ByteArrayInputStream(out.toByteArray()))) {
			// The first read already reports end of stream.
			assertEquals(-1, content.read());
		}
	}

	@Test
	void malformedInput() {
		// A body cut short is a parse error, and a payload class the reader does not know cannot be read.
		assertThrows(JsonParsingException.class, () -> read(LoginRequest.class, "{'login':'creator','password':"));
		// payloadClass names a class that cannot be loaded, so reading the envelope fails with
		// ClassNotFoundException.
		assertThrows(ClassNotFoundException.class, () -> read(ApiResponse.class, "{'status':'success','payloadClass':'no.Such','payload':{}}"));
	}

	private static <T> T read(Class<T> type, String json) throws Exception {
		// The Wire context supplies the model, which dates and typed payloads are resolved
		// against.
		return JSON.deSerialize(type, new StringReader(json.replace('\'', '"')), CONTEXT);
	}
}
