/*
 * Shows the member list as a birthday screen, narrowed by a month chip, a department chip and a
 * name search, with a count line above the rows. The member flow from Repo is collected as state,
 * and the department options and filtered list are recomputed only when the members or a filter
 * change. A non-empty search ignores the month filter, so a name can be found in any month. Each
 * row leads to the member editor or to the birthday art screen through nav routes built from the
 * member id.
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.org.daltetra.app.data.Departments
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.PT_BR
import br.org.daltetra.app.data.Repo
import java.text.Normalizer
import java.time.LocalDate

/**
 * Decomposes to NFD, strips the combining marks and lowercases in PT_BR, so "JOÃO" becomes "joao";
 * both the query and every name go through it before comparing or sorting.
 */
private fun plain(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(PT_BR)

@Composable
fun BirthdaysScreen(nav: Nav) {
    // Changes to Repo.members recompose the screen and invalidate the remembered department and
    // filter results below.
    val members by Repo.members.collectAsState()
    // Read once per composition lifetime and shared by the month default, the chip scroll and
    // every row's birthday check.
    val today = remember { LocalDate.now() }

    // Starts on the current month; saved across configuration changes together with the query and
    // department.
    var month by rememberSaveable { mutableIntStateOf(today.monthValue) }   // 0 = todos
    var query by rememberSaveable { mutableStateOf("") }
    // Empty means no department filter; otherwise it holds a short form from Departments.short.
    var dept by rememberSaveable { mutableStateOf("") }

    // opções de departamento: as siglas presentes nos membros, ordenadas por quantidade
    val departments = remember(members) {
        // Members are counted per short department name, so two full names with the same short
        // form merge into one chip.
        members.flatMap { it.departments }.groupingBy { Departments.short(it) }
            .eachCount().entries.sortedByDescending { it.value }.map { it.key }
    }

    // busca ignora maiúsculas e acentos: "joao" acha "JOÃO"
    val filtered = remember(members, month, query, dept) {
        // An all-space query trims to empty, which matches every name, the same test
        // query.isBlank() uses in the count line.
        val needle = plain(query.trim())
        // Filters are ANDed: name, then department, then month. For example, month=3 with query
        // "ana" keeps every "ana" regardless of birth month.
        members
            .filter { needle.isEmpty() || plain(it.name).contains(needle) }
            .filter { dept.isEmpty() || it.departments.any { d -> Departments.short(d) == dept } }
            .filter { month == 0 || needle.isNotEmpty() || it.birthDate?.monthValue == month }
            .sortedWith(
                if (month != 0 && needle.isEmpty()) compareBy({ it.birthDate?.dayOfMonth ?: 99 }, { plain(it.name) })
                else compareBy { plain(it.name) }
            )
    }
    // Counted over the filtered list only, so it matches the count text.
    val noPhoto = filtered.count { !it.hasPhoto }

    // o seletor de mês abre rolado até o mês de hoje; não dá scroll após o tap
    val monthListState = rememberLazyListState()
    // Runs once on first composition; chip index is month-1 because the list holds 1..12 before
    // the 0 chip, e.g. May (5) scrolls to index 4.
    LaunchedEffect(Unit) { monthListState.scrollToItem((today.monthValue - 1).coerceAtLeast(0)) }

    // Status bar padding keeps the title clear of the system bar.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        Row(Modifier.padding(start = 20.dp, top = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Aniversariantes", Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineMedium)
            // "new" in place of an id opens the editor for a member that does not exist yet.
            IconButton(onClick = { nav.open("memberEdit/new") }) {
                Icon(Icons.Outlined.PersonAdd, "Cadastrar membro", tint = MaterialTheme.colorScheme.secondary)
            }
        }

        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            placeholder = { Text("Buscar membro") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true, shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            ),
        )

        // meses: Jan..Dez, Todos
        LazyRow(state = monthListState, contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items((1..12).toList() + 0) { m -> MonthChip(m, month) { month = it } }
        }
        // filtro por departamento
        if (departments.isNotEmpty()) {
            // Hidden when no member has a department, since only the "all" entry would remain.
            LazyRow(modifier = Modifier.padding(top = 4.dp), contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The leading "" entry clears the department filter when chosen.
                items(listOf("") + departments) { d -> DepartmentChip(d, dept) { dept = it } }
            }
        }

        // Example: 5 matches in month 3 with an empty query, dept "X" and 2 without photo gives "5
        // aniversariantes em <month name> · X · 2 sem foto".
        Text(
            buildString {
                append(filtered.size)
                append(if (month != 0) {
                    // With a search active the month filter is bypassed, so the text falls back to
                    // " membros".
                    if (query.isBlank()) " aniversariantes em ${Fmt.monthLong(month).lowercase(PT_BR)}" else " membros"
                } else " membros")
                if (dept.isNotEmpty()) append(" · $dept")
                if (noPhoto > 0) append(" · $noPhoto sem foto")
            },
            Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Drawn above the list, which then has no items.
        if (filtered.isEmpty()) EmptyState("Ninguém por aqui", "Nenhum membro encontrado com esse filtro.")

        LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are member ids, so ids must be unique within the list; Compose rejects
            // duplicate keys in a lazy list.
            items(filtered, key = { it.id }) { m ->
                MemberRow(m, today,
                    onOpen = { nav.open("memberEdit/${m.id}") },
                    onArt = { nav.open("artBirthday/${m.id}") })
            }
        }
    }
}

/**
 * Renders one card: a day/month column, a divider, avatar, name with age and departments, and an
 * art button; tapping the card calls onOpen and the art button calls onArt.
 */
@Composable
private fun MemberRow(m: Member, today: LocalDate, onOpen: () -> Unit, onArt: () -> Unit) {
    val b = m.birthDate
    // Drives both the highlight color and whether age is measured on today or on this year's
    // birthday.
    val isToday = m.isBirthday(today)
    AppCard(Modifier.clickable(onClick = onOpen), PaddingValues(horizontal = 14.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Day is zero-padded to two digits; a member with no birth date shows "--" and an
                // empty month label.
                Text(b?.let { "%02d".format(it.dayOfMonth) } ?: "--",
                    color = if (isToday) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, fontFamily = montserrat)
                Text(b?.let { Fmt.monthShort(it.monthValue).uppercase(PT_BR) }.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            Box(Modifier.padding(horizontal = 10.dp).width(1.dp).height(40.dp)
                .background(MaterialTheme.colorScheme.outlineVariant))
            MemberAvatar(m, 48.dp, true)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(m.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                // Off the birthday, age is taken on this year's birthday date with the day clamped
                // to the month length; born 2000-02-29 with today in 2023 gives 2023-02-28.
                val age = b?.let { m.ageOn(if (isToday) today else it.withYear(today.year).let { x -> LocalDate.of(x.year, b.monthValue, minOf(b.dayOfMonth, x.withMonth(b.monthValue).lengthOfMonth())) }) }
                Text(
                    when { b == null -> "Sem data de nascimento"
                        isToday -> "Hoje · ${age ?: "?"} anos"
                        age != null -> "$age anos"
                        else -> "" },
                    color = if (isToday) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                if (m.departments.isNotEmpty())
                    // Shows the short forms, the same values the department chips filter on.
                    Text(m.departments.joinToString(" · ") { Departments.short(it) },
                        color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall)
            }
            // gerar arte de aniversário
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.primaryContainer).clickable(onClick = onArt),
                contentAlignment = Alignment.Center) {
                // The icon's description is the only accessible label for this tap target.
                Icon(Icons.Outlined.Image, "Criar arte de aniversário", tint = MaterialTheme.colorScheme.secondary)
            }
        }
    }
}
