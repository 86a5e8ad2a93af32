/*
 * Enumerates four choices for filtering a care task list.
 */
package com.lornera.petmemo.data

enum class CareTaskListFilter { ALL, SOON, OVERDUE, REPEAT_ONLY }
