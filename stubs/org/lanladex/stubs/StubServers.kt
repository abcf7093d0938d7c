/*
 * Stands in for nothing itself: the JUnit 4 rule that puts the stand-in servers (Stubs) up before a
 * test. The servers stay up for the rest of the JVM, shared by every test (one JVM, one port 443);
 * with fresh = true the test starts from the data file's state (no sessions, devices or changes).
 *
 *     @get:Rule val servers = StubServers()
 */
package org.lanladex.stubs

import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

class StubServers(private val fresh: Boolean = false) : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            Stubs.start()
            if (fresh) Stubs.reset()
            base.evaluate()
        }
    }
}
