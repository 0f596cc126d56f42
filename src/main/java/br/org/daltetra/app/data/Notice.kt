package br.org.daltetra.app.data

/** Um aviso com ícone e duas linhas de texto. */
data class Notice(val icon: NoticeIcon, val top: String, val main: String)
