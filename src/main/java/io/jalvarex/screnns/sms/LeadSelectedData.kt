/*
 * Holds a last selected position with optional workflow and stage keys.
 */
package io.jalvarex.screnns.sms

class LeadSelectedData(val lastSelectedPosition:Int,val workFlowKey:String?,val stageKey:String?)
