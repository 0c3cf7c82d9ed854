/*
 * Joins two keyed streams: pairs from the first input fill a table from key to B, and pairs from
 * the second wait in a queue until their key appears, then leave as Some((b, c)). Every input
 * event and downstream pull runs the same push-then-pull step. The stage completes once both
 * inputs have finished.
 */
package com.pelsafen.commons.akka.streams.junctions.fanin

import akka.stream._
import akka.stream.stage.{GraphStage, GraphStageLogic, InHandler, OutHandler, StageLogging}

import scala.collection.mutable

class Mapper[A, B, C] extends GraphStage[FanInShape2[(A, B), (A, C), Option[(B, C)]]] {
  override def initialAttributes = Attributes.name("Mapper")

  override val shape = new FanInShape2[(A, B), (A, C), Option[(B, C)]]("Mapper")
  def out = shape.out
  val in0: Inlet[(A, B)] = shape.in0
  val in1: Inlet[(A, C)] = shape.in1

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
    new GraphStageLogic(shape) with StageLogging {
      private var complete0: Boolean         = false
      private var complete1: Boolean         = false
      // A later pair with a key already in the table overwrites its B, so later matches use the
      // newest value.
      private val map: mutable.Map[A, B]     = mutable.Map.empty[A, B]
      private val buffer: mutable.Queue[(A, C)] = mutable.Queue.empty[(A, C)]
      override def preStart(): Unit = pullAll()

      setHandler(
        in0,
        new InHandler {
          override def onPush(): Unit = {
            map += grab(in0)
            pushAndPullAll()
          }

          override def onUpstreamFinish(): Unit = {
            complete0 = true
            pushAndPullAll()
            // Checking both flags in each finish handler means completion comes from whichever
            // input finishes last.
            if (complete0 && complete1) completeStage()
          }
        }
      )

      setHandler(
        in1,
        new InHandler {
          override def onPush(): Unit = {
            buffer.enqueue(grab(in1))
            pushAndPullAll()
          }

          override def onUpstreamFinish(): Unit = {
            complete1 = true
            pushAndPullAll()
            if (complete0 && complete1) completeStage()
          }
        }
      )

      setHandler(
        out,
        new OutHandler {
          override def onPull(): Unit =
            pushAndPullAll()
        }
      )

      private def pushAndPullAll(): Unit = {
        pushAll()
        pullAll()
      }

      // Once in0 has finished no more keys can arrive, so everything buffered is emitted (unknown keys as None).
      private def pushAll(): Unit =
        if(complete0) {
          val ready = buffer.dequeueAll { case _ => true }
          emitMultiple(out, ready.map{case (a, id) => map.get(a).map( b => (b, id))}.iterator)
        } else {
          // Only pairs whose key is known leave, and unmatched pairs stay queued, so output can
          // differ from in1's order: with x queued before y and only y known, y is emitted first.
          val ready = buffer.dequeueAll{case (a, _) => map.contains(a)}
          emitMultiple(out, ready.map{case (a, id) => map.get(a).map( b => (b, id))}.iterator)
        }

      private def pullAll(): Unit = {
        // in0 is always pulled, as its keys free waiting pairs; in1 only on downstream demand, so
        // output keeps backpressure.
        if (!hasBeenPulled(in0) && !isClosed(in0)) pull(in0)
        if (!hasBeenPulled(in1) && !isClosed(in1) && isAvailable(out)) pull(in1)
      }
    }

  override def toString = "Mapper"
}

object Mapper {
  def apply[A, B, C]: Mapper[A, B, C] = new Mapper[A, B, C]()
}
