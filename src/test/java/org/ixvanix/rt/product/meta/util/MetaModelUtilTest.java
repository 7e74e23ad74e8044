/*
 * Tests MetaModelUtil's copy-default, load, show and validate methods for the build, flash and
 * debug kinds, using small inline XML documents that are either written into a JUnit temporary
 * folder or wrapped as byte streams. Loading and validation are each exercised through both their
 * File and InputStream forms. The failure tests expect SAXException for schema breaks and for a
 * DOCTYPE, and FileNotFoundException for a missing or null input.
 */
package org.ixvanix.rt.product.meta.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ixvanix.rt.product.meta.RtMetaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class MetaModelUtilTest {

	/**
	 * These are minimal documents that pass their schemas. Their values differ from the default
	 * specs' values (arm-none-eabi-gcc, openocd, 3333), so an assertion can tell which source a
	 * model came from.
	 */
	private static final String BUILD = "<build><toolchain>gcc</toolchain><target>m4</target><output>a.elf</output></build>";
	private static final String FLASH = "<flash><tool>st-flash</tool><device>f4</device><image>a.bin</image></flash>";
	private static final String DEBUG = "<debugs><debug name=\"swd\"><server>gdbserver</server><port>2331</port></debug></debugs>";

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so tests reusing names
	 * like b.xml never see each other's files.
	 */
	@TempDir
	Path dir;

	/**
	 * Files.writeString writes UTF-8 by default and replaces any existing file of that name.
	 */
	private File write(String name, String xml) throws IOException {
		return Files.writeString(dir.resolve(name), xml).toFile();
	}

	/**
	 * UTF-8 bytes match the encoding an XML parser assumes when the document has no declaration.
	 */
	private static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void copiesEachDefaultSpecOverAnyOldFileAndLoadsItBack() throws Exception {
		// The build file starts out as the non-XML text "old", so the byte comparison below shows
		// the copy replaces it entirely. The flash and debug files do not exist yet, so the copy
		// must create them.
		File build = write("build.xml", "old");
		File flash = dir.resolve("flash.xml").toFile();
		File debug = dir.resolve("debug.xml").toFile();

		assertEquals("arm-none-eabi-gcc", MetaModelUtil.copyDefaultBuildModelAndLoad(build.getPath()).getToolchain());
		assertEquals("openocd", MetaModelUtil.copyDefaultFlashModelAndLoad(flash.getPath()).getTool());
		assertEquals(3333, MetaModelUtil.copyDefaultDebugModelAndLoad(debug.getPath()).getDebug().get(0).getPort());

		// The expected bytes come straight from the bundled resource beside RtMetaPlugin; only the
		// build copy is compared this way.
		try (InputStream spec = RtMetaPlugin.class.getResourceAsStream("resources/buildSpec.xml")) {
			assertArrayEquals(spec.readAllBytes(), Files.readAllBytes(build.toPath()));
		}
		MetaModelUtil.validateBuildFile(build);
		MetaModelUtil.validateFlashFile(flash);
		MetaModelUtil.validateDebugFile(debug);
	}

	@Test
	void loadsEachModelFromFileAndStream() throws Exception {
		assertEquals("m4", MetaModelUtil.loadBuildModel(write("b.xml", BUILD)).getTarget());
		assertEquals("a.elf", MetaModelUtil.loadBuildModel(stream(BUILD)).getOutput());
		assertEquals("f4", MetaModelUtil.loadFlashModel(write("f.xml", FLASH)).getDevice());
		assertEquals("a.bin", MetaModelUtil.loadFlashModel(stream(FLASH)).getImage());
		assertEquals("swd", MetaModelUtil.loadDebugModel(write("d.xml", DEBUG)).getDebug().get(0).getName());
		assertEquals("gdbserver", MetaModelUtil.loadDebugModel(stream(DEBUG)).getDebug().get(0).getServer());
	}

	@Test
	void showsEachModelAsIndentedUtf8Xml() throws Exception {
		String build = MetaModelUtil.showBuildModel(MetaModelUtil.loadBuildModel(stream(BUILD)));
		String flash = MetaModelUtil.showFlashModel(MetaModelUtil.loadFlashModel(stream(FLASH)));
		String debug = MetaModelUtil.showDebugModel(MetaModelUtil.loadDebugModel(stream(DEBUG)));

		// Show output starts with a UTF-8 XML declaration and indents each level by four spaces
		// after a newline, so the port inside debugs and debug sits eight spaces deep.
		assertTrue(build.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""), build);
		assertTrue(build.contains("<build>\n    <toolchain>gcc</toolchain>"), build);
		assertTrue(flash.contains("<flash>\n    <tool>st-flash</tool>"), flash);
		assertTrue(debug.contains("<debug name=\"swd\">\n        <server>gdbserver</server>\n        <port>2331</port>"), debug);
	}

	@Test
	void validatesEachKindFromFileAndStream() throws Exception {
		MetaModelUtil.validateBuildFile(write("b.xml", BUILD));
		MetaModelUtil.validateBuildFile(stream(BUILD));
		MetaModelUtil.validateFlashFile(write("f.xml", FLASH));
		MetaModelUtil.validateFlashFile(stream(FLASH));
		MetaModelUtil.validateDebugFile(write("d.xml", DEBUG));
		MetaModelUtil.validateDebugFile(stream(DEBUG));
	}

	@Test
	void rejectsDocumentsThatBreakTheirSchema() throws Exception {
		// This covers three distinct breaks: a build missing its output element, a build document
		// checked against the flash schema, and a non-numeric port.
		assertThrows(SAXException.class, () -> MetaModelUtil.validateBuildFile(write("b.xml", BUILD.replace("<output>a.elf</output>", ""))));
		assertThrows(SAXException.class, () -> MetaModelUtil.validateFlashFile(stream(BUILD)));
		assertThrows(SAXException.class, () -> MetaModelUtil.validateDebugFile(stream(DEBUG.replace("2331", "swd"))));
	}

	@Test
	void rejectsDoctype() {
		// The inline DTD declares an external entity and uses it as the target value; validation
		// must fail with SAXException instead of reading the referenced file.
		String xml = "<!DOCTYPE build [<!ENTITY x SYSTEM \"file:///etc/hostname\">]>" + BUILD.replace("m4", "&x;");
		assertThrows(SAXException.class, () -> MetaModelUtil.validateBuildFile(stream(xml)));
	}

	@Test
	void reportsMissingOrNullFiles() {
		// A missing file, a null File and a null InputStream are all expected to surface as
		// FileNotFoundException rather than NullPointerException.
		assertThrows(FileNotFoundException.class, () -> MetaModelUtil.validateFlashFile(dir.resolve("none.xml").toFile()));
		assertThrows(FileNotFoundException.class, () -> MetaModelUtil.validateDebugFile((File) null));
		assertThrows(FileNotFoundException.class, () -> MetaModelUtil.validateBuildFile((InputStream) null));
	}
}
