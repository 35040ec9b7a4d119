package mutation

import model.DocumentKey

class Mutation(val key: DocumentKey)

class MutationBatch(val batchId: Int, val mutations: List<Mutation>)
