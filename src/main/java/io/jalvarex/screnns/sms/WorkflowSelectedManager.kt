/*
 * At construction, builds a list of workflows from the shared AppData, each with its stages.
 * Stages come from the global stage list when it exists and are otherwise derived from instances.
 * A caller picks a workflow by index through setCurrentPosition, which also collects recipients;
 * the stage and key getters then read the picked workflow. position is set on every pick, while
 * workflowSelectedPosition is set only when a recipient was added.
 */
package io.jalvarex.screnns.sms

import android.util.Pair
import android.util.SparseArray
import io.jalvarex.utility.AppData

class WorkflowSelectedManager{
    data class WorkflowWrapper(val id:Int,val name:String){
        var items:MutableList<StageWrapper> = mutableListOf()
    }
    data class StageWrapper(val id:Int,val workflowId:Int,val name:String)
    val items:MutableList<WorkflowWrapper> = mutableListOf()
    /**
     * -1 means no workflow is picked; getKey then returns null and the stage getters return empty
     * lists.
     */
    var position:Int = -1
    val selectedRecipient = arrayListOf<Recipient>()
    var workflowSelectedPosition:Int = -1
        private set

    /**
     * Adds a recipient for each instance in the workflow at position whose lead has a non-empty phone.
     * The position is recorded as selected only if at least one was added. Recipients accumulate
     * across calls until clearRecipients.
     */
    fun setCurrentPosition(position: Int, leadIdPhones: SparseArray<String?>){
        this.position = position
        AppData.sharedInstance().instances.forEach{inst ->
            if(items[position].id == inst.workflow_id){
                val recipient:Recipient?  =  getRecipientFromInstance(inst,leadIdPhones).first
                if(recipient !=null){
                    selectedRecipient.add(recipient)
                    this.workflowSelectedPosition = position
                }
            }
        }
    }
    /**
     * Runs after the property initializers above it, so items already exists when workflows are
     * appended.
     */
    init {
        // If either instances or myWorkflows is null, items stays empty.
        if(AppData.sharedInstance().instances != null && AppData.sharedInstance().myWorkflows != null){
            AppData.sharedInstance().myWorkflows!!.forEach { workflow ->
                val workflowWrapper = WorkflowWrapper(workflow.id,workflow.name)
                val stages = mutableListOf<StageWrapper>()
                if(AppData.sharedInstance().allStages != null) {
                    AppData.sharedInstance().allStages!!.forEach { stage ->
                        if (workflow.stage_ids.contains(stage.id) && workflow.id == stage.workflow_id) {
                            stages.add(StageWrapper(stage.id,stage.workflow_id,stage.name))
                        }
                    }
                }else{
                    // Fallback built from instances: two instances sitting in stage 5 add two
                    // equal StageWrapper entries.
                    AppData.sharedInstance().instances.forEach { inst ->
                        if (workflow.stage_ids.contains(inst.stage_id) && workflow.id == inst.workflow_id) {
                            stages.add(StageWrapper(inst.stage_id,inst.workflow_id,inst.stage_name))
                        }
                    }
                }
                workflowWrapper.items = stages
                workflowWrapper.items
                this.items.add(workflowWrapper)
            }
        }
    }
    /**
     * Same order as items, so an index into keys can be passed straight to setCurrentPosition.
     */
    val keys:Array<String>
        get() = this.items.map { it.name }.toTypedArray()
    val stagesListKeys:List<String>
        get(){
            // getOrNull tolerates -1 or an out-of-range position.
            items.getOrNull(position)?.let {wrapper ->
                return wrapper.items.map { it.name }
            }
            return emptyList()
        }
    val stagesList:List<StageWrapper>
        get(){
            items.getOrNull(position)?.let {wrapper ->
                return wrapper.items
            }
            return mutableListOf()
        }

    fun getKey(): String? = if(this.position == -1){
         null
    }else{
        items[position].name
    }
    val selectedStageKeys:Array<String>
        get() = this.items[position].items.map { it.name }.toTypedArray()

    fun clearRecipients() {
        selectedRecipient.clear()
    }
    fun clearWorkflowSelectedPosition() {
        workflowSelectedPosition = -1
    }

    /**
     * True once any call to setCurrentPosition has added a recipient since the last clear.
     */
    fun workflowSelectedPositionExists():Boolean{
        return workflowSelectedPosition>=0
    }

    fun getRecipientFromInstance(inst: AppData.Instance,leadIdPhones: SparseArray<String?>): Pair<Recipient?, Int>{
        return getRecipientFromInstance(inst.lead_id,leadIdPhones)
    }
    /**
     * The second value is 0 when a recipient was built and 1 when the phone for that lead is null
     * or empty.
     */
    fun getRecipientFromInstance(leadId:Int,leadIdPhones: SparseArray<String?>): Pair<Recipient?, Int>{
        val phone = leadIdPhones.get(leadId)
        if(!phone.isNullOrEmpty()){
            val recipientBuilder = RecipientBuilder(leadId)
            return Pair(recipientBuilder.build(),0)
        }else{
            return Pair(null,1)
        }
    }

    class RecipientBuilder{
        private var leadId:Int = 0
        constructor()
        constructor(leadId: Int) {
            this.leadId = leadId
        }

        fun build(): Recipient {
            return Recipient(this.leadId)
        }
    }
    /**
     * Equality and hash use leadId alone, so two recipients for lead 4 compare equal; the
     * selectedRecipient list still stores both.
     */
    class Recipient(val leadId:Int){
        override fun equals(other: Any?): Boolean {
            return other is Recipient && other.leadId == this.leadId
        }
        override fun hashCode(): Int {
            return leadId
        }
    }
    private fun workflowContainsId(id:Int):Boolean{
        return items.indexOfFirst { it.id == id} >= 0
    }

    val workflowIds:List<Int>
        get() = items.map { it.id }
}
