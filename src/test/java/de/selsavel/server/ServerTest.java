package de.selsavel.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs a test in the whole server on an in-memory H2 database; all such tests share one context.
 * There is no embedded servlet container, so the websocket tool endpoint is off.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@SpringBootTest(classes = SelsavelApplication.class, properties = {
		"app.datasource.url=jdbc:h2:mem:selsavel;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,VALUE",
		"toolserver.enabled=false" })
public @interface ServerTest {
}
