/*
 * Holds one shared Locale constant for Brazilian Portuguese: language pt, country BR.
 */
package br.org.daltetra.app.data

import java.util.Locale

val PT_BR: Locale = Locale("pt", "BR")
