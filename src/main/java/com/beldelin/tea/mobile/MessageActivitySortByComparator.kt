package com.beldelin.tea.mobile

// Orders messages by their sequence number
class MessageActivitySortByComparator<T> : Comparator<MessageActivity.Msg?> {
    /**
     * Both items must be non-null; a null throws instead of sorting first.
     */
    override fun compare(o1: MessageActivity.Msg?, o2: MessageActivity.Msg?) = compareValues((o1 as MessageActivity.Msg).seq, (o2 as MessageActivity.Msg).seq)
}
