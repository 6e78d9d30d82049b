// Stands in for the host application's com.talmetra.cejournal.CEJournal.
package com.talmetra.cejournal;

public class CEJournal {}
