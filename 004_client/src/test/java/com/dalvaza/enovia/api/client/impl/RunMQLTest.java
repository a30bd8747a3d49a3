package com.dalvaza.enovia.api.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommandBuilder;
import com.dalvaza.enovia.api.container.MQLCommandResult;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;

import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/** RunMQLCommand on the direct client (stand-in's sample data), plain and streamed. */
class RunMQLTest {

	@Test
	void mqlOutputPlainAndStreamed() throws Exception {
		DirectClientTest.rootDir();
		Client client = ClientFactory.getInstance().getClientBuider().withLogin("creator").withPassword("")
				.withCVGraphManager(new DefaultCVGraphManager()).withSourceName("test").build();
		for (boolean streaming : new boolean[] {false, true}) {
			MQLCommandResult result = client.run(new RunMQLCommandBuilder().withMQL("eval expr 'count true' on temp query bus Part * *;")
					.withStreaming(streaming).build()).next();
			// P-0105 is hidden from everyone
			assertEquals("104", IOUtils.toString(result.getData()).trim());
		}
		// a trailing dump clause stays in the command, and the values before it are the arguments
		RunMQLCommand dump = new RunMQLCommandBuilder().withMQL("eval expr 'count true' on temp query bus Part * * dump tcl;").build();
		assertEquals(List.of("count true", "Part", "*", "*"), dump.getArguments());
		assertEquals("{104}", IOUtils.toString(client.run(dump).next().getData()).trim());
		// a plain value that is also the digit of an earlier placeholder
		RunMQLCommand command = new RunMQLCommandBuilder().withMQL("print bus Part NOPE 1;").build();
		assertEquals("print bus $1 $2 $3;", command.getMql());
		assertEquals(List.of("Part", "NOPE", "1"), command.getArguments());
	}
}
