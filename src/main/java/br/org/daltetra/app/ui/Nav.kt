/*
 * Drives navigation through caller-supplied getters and setters for a tab and a route stack,
 * storing nothing itself.
 */
package br.org.daltetra.app.ui

class Nav(
    private val getTab: () -> Tab,
    private val setTab: (Tab) -> Unit,
    private val getStack: () -> List<String>,
    private val setStack: (List<String>) -> Unit,
) {
    val tab: Tab get() = getTab()
    val top: String? get() = getStack().lastOrNull()
    fun go(tab: Tab) { setStack(emptyList()); setTab(tab) }
    fun open(route: String) { setStack(getStack() + route) }
    fun back() { val s = getStack(); if (s.isNotEmpty()) setStack(s.dropLast(1)) }
    /**
     * On an empty stack this just pushes the route.
     */
    fun replace(route: String) { setStack(getStack().dropLast(1) + route) }
}
