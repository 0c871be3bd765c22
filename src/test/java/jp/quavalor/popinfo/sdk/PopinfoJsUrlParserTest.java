package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopinfoJsUrlParserTest {

	@Test
	public void parsesSchemeModuleMethodArgumentsAndQuery() {
		PopinfoJsUrlParser parser = new PopinfoJsUrlParser("popinfo://user/getUserAttribute/attribute_key?cmd=x");
		assertEquals("popinfo", parser.getPopinfoScheme());
		assertEquals("user", parser.getPopinfoModule());
		assertEquals("getUserAttribute", parser.getPopinfoMethod());
		assertEquals(Arrays.asList("attribute_key"), parser.getPopinfoArguments());
		// The query value is read by name, so "cmd" gives "x".
		assertEquals("x", parser.getPopinfoJsCmd("cmd"));
	}

	@Test
	public void uriWithoutPathHasNoMethodAndNoArguments() {
		PopinfoJsUrlParser parser = new PopinfoJsUrlParser("popinfo://user");
		assertNull(parser.getPopinfoMethod());
		assertTrue(parser.getPopinfoArguments().isEmpty());
	}
}
