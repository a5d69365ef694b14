/*
 * Renders a document search bar: a text field, a button that shows or hides extra filters, and,
 * while shown, a date range and a tag list. All of these values live in one SearchFilter held by
 * useState and seeded from currentValue. Edits build a copy of that state with one field changed,
 * store it, and report it through onFilterChange. The date fields hold yyyy-MM-dd strings and
 * become start-of-day times in the Europe/Berlin zone. Only complete ranges are sent on.
 */
package unnamed

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.filter
import de.qualelin.docsrv.ui.forms.system.addTagDropdown
import de.qualelin.docsrv.ui.tag
import de.qualelin.docsrv.ui.useState
import de.qualelin.docsrv.ui.withStyle
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.i
import kweb.input
import de.qualelin.docsrv.logger
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.util.json

/**
 * onFilterChange receives each new filter from text, date and tag edits, but not from the expand
 * toggle.
 */
fun ElementCreator<*>.documentSearchFilterComponent(currentValue: SearchFilter = SearchFilter(""), onFilterChange: (SearchFilter) -> Unit) {

    useState<SearchFilter>(currentValue) { currentFilterValue, setCurrentValue ->

      // Updates the local state and notifies the caller
      fun setValue(setCurrentValue: (SearchFilter) -> Unit, onFilterChange: (SearchFilter) -> Unit, sf: SearchFilter) {
        setCurrentValue(sf)
        onFilterChange(sf)
      }

      // The text field's value is bound to this KVar, so each change of its text reaches the
      // listener and replaces only searchString.
      val searchTerm = KVar(currentFilterValue.searchString)
      searchTerm.addListener { _, newVal ->
        setValue(setCurrentValue, onFilterChange, currentFilterValue.copy(searchString = newVal))
      }
      div(fomantic.ui.input.action.fluid.mini) {
        val searchInput = input(type = InputType.text, placeholder = i18n("ui.document.components.searchTextPlaceholder", "suche"))
        searchInput.value = searchTerm
        searchInput.focus()
        // Reads the state currentFilterValue, not the parameter currentValue, which never changes.
        val btn = button(fomantic.ui.icon.button.mini.active(currentFilterValue.isExpanded))
        btn.on.click {
          // Only the local state changes here, so showing or hiding the extra filters never calls
          // onFilterChange.
          setCurrentValue(currentFilterValue.copy(isExpanded = !currentFilterValue.isExpanded))
        }
        btn.new {
          i(fomantic.icon.filter)
        }
      }
      // The pattern matches the value format of the date inputs below, so the KVars can be parsed
      // back with the same formatter.
      val df = DateTimeFormatter.ofPattern("yyyy-MM-dd")
      val dateFrom = KVar(currentFilterValue.fromDate?.format(df) ?: "")
      // tillDate is the day after the picked one (see below), so the field shows the day before it.
      val dateTo = KVar(currentFilterValue.tillDate?.minusDays(1)?.format(df) ?: "")
      dateFrom.addListener { _, new ->
        logger.info("Selected from Date: $new")
        // The range is applied only once both dates are filled in. Clearing either field drops
        // the applied range.
        if(new.isNotEmpty() && dateTo.value.isNotEmpty()) {
          // The upper bound is the midnight after the picked end day. If both fields name the same
          // day, the range runs from that midnight to the next, which is 24 hours in Berlin time
          // on a normal day.
          val fromDate = LocalDate.parse(dateFrom.value, df).atStartOfDay(ZoneId.of("Europe/Berlin"))
          val tillDate = LocalDate.parse(dateTo.value, df).atStartOfDay(ZoneId.of("Europe/Berlin")).plusDays(1)
          logger.info("Trigger onFilterChange")
          setValue(setCurrentValue, onFilterChange, currentFilterValue.copy(fromDate = fromDate, tillDate = tillDate))

        }
        else if (currentFilterValue.fromDate != null) setValue(setCurrentValue, onFilterChange, currentFilterValue.copy(fromDate = null, tillDate = null))
      }
      // This listener works the same way as the one above, but fires for the end field. The
      // current start value is read from dateFrom.
      dateTo.addListener { _, new ->
        logger.info("Selected to Date: $new")
        if(dateFrom.value.isNotEmpty() && new.isNotEmpty()) {
          val fromDate = LocalDate.parse(dateFrom.value, df).atStartOfDay(ZoneId.of("Europe/Berlin"))
          val tillDate = LocalDate.parse(dateTo.value, df).atStartOfDay(ZoneId.of("Europe/Berlin")).plusDays(1)
          logger.info("Trigger onFilterChange")
          setValue(setCurrentValue, onFilterChange, currentFilterValue.copy(fromDate = fromDate, tillDate = tillDate))

        }
        else if (currentFilterValue.fromDate != null) setValue(setCurrentValue, onFilterChange, currentFilterValue.copy(fromDate = null, tillDate = null))
      }
      // The grid is built only while isExpanded is true in the state.
      if (currentFilterValue.isExpanded) {

        div(fomantic.ui.grid.withStyle("padding-top:8px;")) {
          div(fomantic.row.withStyle("padding-bottom:4px;")) {
            div(fomantic.eight.wide.column.withStyle("padding-right:4px;")) {
              div(fomantic.ui.input.mini.withStyle("width: 100%;")) {
                // Binding the date input to dateFrom means a picked day fires the dateFrom
                // listener above.
                input(type = InputType.date, placeholder = i18n("ui.document.components.from", "Von"), attributes = mapOf("style" to "width: 40rw;".json)).value = dateFrom
              }
            }
            div(fomantic.eight.wide.column.withStyle("padding-left:4px;")) {
              div(fomantic.ui.input.mini.withStyle("width: 100%;")) {
                input(type = InputType.date, placeholder = i18n("ui.document.components.till", "Bis"), attributes = mapOf("style" to "width: 40rw;".json)).value = dateTo
              }
            }
          }
          div(fomantic.row.withStyle("padding-top:4px;")) {
            div(fomantic.sixteen.wide.column) {
              // The chosen tags are in the state currentFilterValue, not in the parameter.
              currentFilterValue.tags?.forEach { attachedTag ->
                tag(attachedTag, deleteable = true) {
                  // This removes every attached tag whose _id equals that of the tag passed to the
                  // delete callback.
                  val newTagList = currentFilterValue.tags!!.filter { t -> t._id != it._id }
                  val filter = currentFilterValue.copy(tags = newTagList)
                  setValue(setCurrentValue, onFilterChange, filter)
                }
              }
              val allTags = currentFilterValue.tags ?: listOf()
              // The selected tag is appended after conversion by asAttachedTag. This code does not
              // check whether it is already in the list.
              addTagDropdown(allTags) {
                val currentTags = (currentFilterValue.tags ?: listOf())
                val newTags = currentTags + it.asAttachedTag()
                val filter = currentFilterValue.copy(tags = newTags)
                setValue(setCurrentValue, onFilterChange, filter)
              }
            }
          }
        }
      }
    }
  }
