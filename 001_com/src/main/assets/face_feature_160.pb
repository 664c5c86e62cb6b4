input input:0
output embeddings:0 128 l2norm
