package br.org.daltetra.app.ui
