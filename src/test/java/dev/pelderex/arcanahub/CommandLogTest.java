package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Webhook;

/** B15-B17 on a hub: the command log posted to the webhook stand-in, and /link against the store stand-in. */
class CommandLogTest {
    static Webhook webhook;
    static PaidStore store;

    @BeforeAll
    static void start() throws Exception {
        webhook = Webhook.start(0);
        store = new PaidStore();
        TestServer.boot("command-log", """
                role = "hub"
                [network]
                folder = "net"
                [discord]
                commandLog = "http://127.0.0.1:%d/hook"
                skip = ["worlds"]
                """.formatted(webhook.port()), 0, "config/arcana-store-supporters.json",
                "{\"enabled\": true, \"serviceUrl\": \"http://127.0.0.1:" + store.port() + "\"}");
    }

    @AfterAll
    static void stop() {
        webhook.close();
        store.close();
    }

    /**
     * Ticks the server (replies come back on it) until the text is printed after the mark (a length of the
     * output), for up to 10 s; returns what was printed after the mark.
     */
    static String await(int mark, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !TestServer.output().substring(mark).contains(text); i++) {
            TestServer.run("tick 1");
            Thread.sleep(50);
        }
        return TestServer.output().substring(mark);
    }

    @Test
    void commandsArePostedWithPrivateTextHidden() throws Exception {
        // B15: every command to the server log and the webhook; skipped ones nowhere; whispers and
        // link codes hidden (also "LINK", not in "linked").
        int mark = TestServer.output().length();
        TestServer.run("join Ann", "join Bob", "Ann /msg Bob meet at the tower", "Ann /teammsg hi team", "Ann /worlds",
                "Ann /worldsx", "Bob /link Secret-Code-1", "Bob /LINK Secret-Code-2", "Bob /linked abc", "Bob /link",
                "console /banlist");
        String out = await(mark, "Console: /banlist\\n```");
        String posted = Arrays.stream(TestServer.output().split("\n"))
                .filter(line -> line.startsWith("webhook:") || line.contains("[Commands]")).collect(Collectors.joining("\n"));
        for (String line : new String[] {"Ann: /msg Bob [message hidden]", "Ann: /teammsg [message hidden]",
                "Ann: /worldsx   (rejected)", "Bob: /link [link code hidden]", "Bob: /LINK [link code hidden]   (rejected)",
                "Bob: /linked abc   (rejected)", "Bob: /link\\nConsole: /banlist\\n```",
                "webhook: Lobby: ```\\n"}) {
            assertTrue(posted.contains(line), line + " in\n" + posted + out);
        }
        assertTrue(posted.contains("[Commands] Console: /banlist"), posted);
        assertFalse(posted.contains("tower") || posted.contains("hi team") || posted.contains("Secret")
                || posted.contains("/worlds\n") || posted.contains("/worlds\\n"), posted);
    }

    @Test
    void linkingWithTheStore() throws Exception {
        // B16: a code the store issued links once; any other is refused; the store is unpaid for all.
        store.issueCode("GOOD-1234");
        int mark = TestServer.output().length();
        String out = TestServer.run("join Cid", "join Dee", "Cid /link", "Cid /link ab", "Cid /link GOOD-1234",
                "Cid /link GOOD-1234");
        assertTrue(out.contains("-> Cid: system: Use /link <code> with the code from your account page"), out);
        assertTrue(out.contains("-> Cid: system: That is not a link code."), out);
        assertTrue(out.contains("-> Cid: system: Linking your account..."), out);
        assertTrue(out.contains("-> Cid: system: Wait a few seconds before trying another link code."), out);
        out = await(mark, "-> Cid: system: Your account is now linked to the Arcana store.");
        assertTrue(out.contains("-> Cid: system: Your account is now linked"), out);
        mark = TestServer.output().length();
        TestServer.run("Dee /link GOOD-1234");
        out = await(mark, "-> Dee: system: That link code was not accepted.");
        assertTrue(out.contains("-> Dee: system: That link code was not accepted."), out);
    }

    @Test
    void linkCodesStayOutOfErrorLogs() {
        // B17: the packet listener's error log for a signed-argument mismatch hides the link code.
        String out = TestServer.run("join Eli", "Eli signed /link HIDE-5678");
        assertTrue(out.contains("Signed command arguments do not match ('link [link code hidden]'): client signed "
                + "[[link details hidden]]"), out);
        assertTrue(out.contains("-> Eli: disconnect:"), out);
        assertFalse(out.contains("HIDE-5678"), out);
    }
}
