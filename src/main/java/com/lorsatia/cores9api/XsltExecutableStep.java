/*
 * Pipeline step built from a compiled Saxon XsltExecutable, loading its own transformer and then
 * registering and defaulting the stylesheet's global parameters.
 */
package com.lorsatia.cores9api;

import javax.xml.transform.URIResolver;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XsltExecutable;

/**
 * The <code>XsltExecutableStep</code> encapsulates an <code>XsltExecutable</code>.
 *
 */
class XsltExecutableStep extends XsltStep {
  
  XsltExecutableStep(Processor s9procExc, XsltExecutable executable, String filterName, final URIResolver urlr) throws IllegalArgumentException {
    this.validateName(filterName);
    this.executable = executable;
    // Each step gets its own transformer from load().
    this.transformer = executable.load();
    this.resolver = urlr;
    this.filterName = filterName;
    // The executable's toString serves as the class name in messages.
    this.className = executable.toString();
    this.processor = s9procExc;
    // Runs last because both calls rely on the executable and transformer set above.
    registerGlobalParameters();
    applyDefaultParameters();
  }

}
